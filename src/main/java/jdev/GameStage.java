/*
 * Holds the state of one play session in one of three modes, chosen by the constructor's mode byte
 * (1, 2 or 3). setStage fills the sprites, point and item vectors and the five frame vectors
 * through game.host; update and paint read them without null checks in several places, so setStage
 * must run before either. Each update tick runs phase 0, a countdown on timer, and then phase 1,
 * which moves the sprites. Once over is set, the next update runs the blocking endGame and returns
 * true. releaseVectors hands the five frame vectors back to host.
 */
package jdev;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameStage {
    /**
     * Set when the session is finished; the next update then calls endGame instead of advancing.
     */
    boolean over;
    /**
     * Distinguishes how the session ended: mode 1 sets it false when hits exceed 2 and true when
     * the top is passed. paint then draws sideSprite with drawMarker, and endGame picks its
     * countdown speed and frame set 38 from it.
     */
    boolean ending;
    /**
     * Countdown for phase 0, which ends once it drops below 10; in mode 1 phase 1 it cycles from 0
     * to 100, and endGame reuses it for the closing animation.
     */
    int timer;
    Sprite headSprite;
    Sprite sideSprite;
    Sprite bonusSprite;
    protected Font font;
    GameScene game;
    /**
     * Three values read through host.transferValue for the current round in mode 3; a zero in slot
     * 1 or 2 gets a random default in nextRound.
     */
    byte[] counts;
    /**
     * Below 3 it selects the frame of the hit indicator drawn in the middle of the screen; in mode
     * 1 a value above 2 ends the session as a failure.
     */
    int hits;
    byte partA;
    /**
     * In mode 1 the number of plain obstacles; in mode 2 the progress value, whose tenth picks the
     * row of points and which ends level 1 at 100 and level 2 at 200.
     */
    short partB;
    /**
     * Index of the next round in mode 3; paint subtracts it from the item count to show what is
     * left.
     */
    int round;
    /**
     * First and last index of items that scroll found on screen; paint and update touch only this
     * window.
     */
    short[] visibleRange;
    /**
     * First and last index of points drawn as path segments, kept by scroll like visibleRange.
     */
    short[] yRange;
    /**
     * Spacing setting in mode 1: it sets the starting height in initJump and is lowered in update
     * as the player climbs in levels 5 to 7.
     */
    byte density;
    Sprite rightSprite;
    Sprite extraA;
    Sprite extraB;
    byte kind;
    int level;
    byte phase;
    byte mode;
    /**
     * Mode 1: obstacle sprites ordered by decreasing y, so the list runs up the screen. Mode 3:
     * the table loaded by loadTextBlock, read one round at a time.
     */
    Vector items;
    /**
     * Mode 1: {x, y} path points built by buildPoints, ordered upward. Mode 2: the table whose
     * rows give the sprite speeds.
     */
    Vector points;
    /**
     * The five decor vectors hold the frame sets that the init method for the mode loads;
     * releaseVectors frees all five.
     */
    Vector decorA;
    Vector decorB;
    Vector decorC;
    Vector decorD;
    Vector decorE;

    public GameStage(byte mode, GameScene game) {
        this.ending = false;
        this.counts = new byte[3];
        this.visibleRange = new short[2];
        this.yRange = new short[2];
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        this.mode = mode;
        this.game = game;
        // A start of 40 gives 31 updates in phase 0: the decrement makes it 39, 38 and so on, and
        // only 9 is below 10.
        this.timer = 40;
        this.over = false;
    }

    // Moves the index windows of obstacles and path points to what is currently on screen.
    final void scroll() {
        // Items and points are placed with y decreasing upward, so limit is the bottom of the
        // screen in world coordinates and bottom is its top edge.
        int limit = this.sideSprite.offsetY + GameCanvas.screenHeight;
        int bottom = this.sideSprite.offsetY;
        int spriteY = ((Sprite) this.items.elementAt(this.visibleRange[0])).y;
        // Moves the first index past every item below the screen; the clamp keeps the index within
        // the list once the last item is reached.
        while (spriteY > limit) {
            if (++this.visibleRange[0] > this.items.size() - 1) {
                this.visibleRange[0] = (short) (this.items.size() - 1);
            }
            spriteY = ((Sprite) this.items.elementAt(this.visibleRange[0])).y;
        }
        // The last index ends on the first item above the top edge, so the window includes one
        // item past the edge; if no item is above, it ends at the last index.
        for (int index = this.visibleRange[0]; index < this.items.size(); index++) {
            this.visibleRange[1] = (short) index;
            if (((Sprite) this.items.elementAt(this.visibleRange[1])).y < bottom) {
                break;
            }
        }
        int pointY = ((int[]) this.points.elementAt(this.yRange[0]))[1];
        while (pointY > limit) {
            if (++this.yRange[0] > this.points.size() - 1) {
                this.yRange[0] = (short) (this.points.size() - 1);
            }
            pointY = ((int[]) this.points.elementAt(this.yRange[0]))[1];
        }
        // Steps back one point so that the segment from the point below the screen up to the first
        // point on screen is still drawn. With points at y 320, 290 and 258 and a limit of 300,
        // the loop stops at index 1 and this returns it to 0.
        if (--this.yRange[0] < 0) {
            this.yRange[0] = 0;
        }
        for (int index2 = this.yRange[0]; index2 < this.points.size(); index2++) {
            this.yRange[1] = (short) index2;
            if (((int[]) this.points.elementAt(this.yRange[1]))[1] < bottom) {
                return;
            }
        }
    }

    final void releaseVectors() {
        this.game.host.releaseFrameData(this.decorA);
        this.game.host.releaseFrameData(this.decorB);
        this.game.host.releaseFrameData(this.decorC);
        this.game.host.releaseFrameData(this.decorD);
        this.game.host.releaseFrameData(this.decorE);
    }

    final void paint(Graphics graphics) {
        switch (this.mode) {
            case 1:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(0);
                // Draws the path as segments from each point to the next, shifted by sideSprite's
                // offsets; the clamp turns the final segment into a single point instead of
                // reading past the end.
                for (int index = this.yRange[0]; index <= this.yRange[1]; index++) {
                    int nextIndex = index + 1;
                    if (nextIndex > this.points.size() - 1) {
                        nextIndex = this.points.size() - 1;
                    }
                    int[] point = (int[]) this.points.elementAt(index);
                    int[] nextPoint = (int[]) this.points.elementAt(nextIndex);
                    graphics.drawLine(point[0] - this.sideSprite.offsetX, point[1] - this.sideSprite.offsetY, nextPoint[0] - this.sideSprite.offsetX, nextPoint[1] - this.sideSprite.offsetY);
                }
                graphics.setStrokeStyle(Graphics.DOTTED);
                // Dotted guide lines at six sevenths of the width, the same x at which
                // buildObstacles places every obstacle.
                graphics.drawLine(GameCanvas.screenWidth * 6 / 7, 0, GameCanvas.screenWidth * 6 / 7, GameCanvas.screenHeight);
                graphics.drawLine(GameCanvas.screenWidth * 6 / 7 + 2, 1, GameCanvas.screenWidth * 6 / 7 + 2, GameCanvas.screenHeight);
                graphics.drawLine(GameCanvas.screenWidth * 6 / 7 + 4, 0, GameCanvas.screenWidth * 6 / 7 + 4, GameCanvas.screenHeight);
                graphics.drawLine(GameCanvas.screenWidth * 6 / 7 + 5, 0, GameCanvas.screenWidth * 6 / 7 + 5, GameCanvas.screenHeight);
                for (int index2 = this.visibleRange[0]; index2 <= this.visibleRange[1]; index2++) {
                    ((Sprite) this.items.elementAt(index2)).paint(graphics);
                }
                if (!this.ending) {
                    this.sideSprite.paint(graphics);
                } else {
                    this.sideSprite.drawMarker(graphics, this.timer);
                }
                graphics.setStrokeStyle(Graphics.SOLID);
                if (this.hits < 3) {
                    this.game.host.drawVectorFrame(graphics, this.decorE, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.hits, -1);
                }
                // Counter on the left edge: the item count minus round.
                this.game.host.drawNumber(graphics, 10, GameCanvas.screenHeight / 2, String.valueOf(this.items.size() - this.round), 3, this.game.stageDigits, 6);
                return;
            case 2:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(0);
                graphics.drawLine(GameCanvas.screenWidth * 6 / 7, 0, GameCanvas.screenWidth * 6 / 7, GameCanvas.screenHeight);
                if (this.headSprite != null) {
                    this.headSprite.paint(graphics);
                }
                if (!this.ending && this.sideSprite != null) {
                    this.sideSprite.paint(graphics);
                } else if (this.sideSprite != null) {
                    this.sideSprite.drawMarker(graphics, this.timer);
                }
                if (this.points != null) {
                    // Shows the table's row count halved, minus one, times ten, less partB; 22
                    // rows and a partB of 30 show (11 - 1) * 10 - 30 = 70.
                    this.game.host.drawNumber(graphics, 10, GameCanvas.screenHeight / 2, String.valueOf((this.points.size() / 2 - 1) * 10 - this.partB), 3, this.game.stageDigits, 6);
                    return;
                }
                break;
            case 3:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(0);
                // The line at y 40 and the short line near the bottom mark the rest positions that
                // initCatch gives headSprite and sideSprite.
                graphics.drawLine(0, 40, GameCanvas.screenWidth, 40);
                graphics.drawLine(GameCanvas.screenWidth * 3 / 4 - 20, GameCanvas.screenHeight - 20, GameCanvas.screenWidth * 3 / 4 + 20, GameCanvas.screenHeight - 20);
                if (this.headSprite != null) {
                    this.headSprite.paint(graphics);
                }
                if (this.sideSprite != null) {
                    this.sideSprite.paint(graphics);
                }
                if (this.rightSprite != null) {
                    this.rightSprite.paint(graphics);
                }
                if (this.extraA != null) {
                    this.extraA.paint(graphics);
                }
                if (this.extraB != null) {
                    this.extraB.paint(graphics);
                }
                // Shows the countdown as timer / 10 while it is above 10; a start of 30 shows 2
                // and then 1, and a start of 10 shows nothing.
                if (this.phase == 0 && this.timer > 10) {
                    graphics.setFont(this.font);
                    GameCanvas.drawOutlineText(String.valueOf(this.timer / 10), GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, graphics, 7303023, 7303023);
                    // Switches back to the host's small font, which the number drawing after this
                    // expects.
                    graphics.setFont(this.game.host.smallFont);
                }
                if (this.items != null) {
                    // Rounds left: the item count halved, minus round; with 20 items and round 3
                    // it shows 7.
                    this.game.host.drawNumber(graphics, GameCanvas.screenWidth / 2, 10, String.valueOf(this.items.size() / 2 - 1 - this.round + 1), 0, this.game.panelDigits, 6);
                }
                if (this.bonusSprite != null) {
                    this.bonusSprite.paint(graphics);
                }
                if (this.hits < 3) {
                    this.game.host.drawVectorFrame(graphics, this.decorB, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.hits, -1);
                    return;
                }
                return;
            default:
                return;
        }
    }

    final void buildPoints(int limit) {
        // Starts the path at the bottom center, then adds points upward, each one 35 minus
        // nextRandom(10) higher, at x values in the left half offset by 30.
        int rowY = GameCanvas.screenHeight;
        int centerX = GameCanvas.screenWidth / 2;
        this.points = new Vector();
        this.points.addElement(new int[]{centerX, rowY});
        // Stops once a point reaches limit or higher, so the path always reaches at least up to
        // limit.
        while (rowY > limit) {
            rowY -= 35 - this.game.nextRandom(10);
            int px = 30 + this.game.nextRandom(GameCanvas.screenWidth / 2 - 30);
            this.points.addElement(new int[]{px, rowY});
        }
    }

    final void initCatch(int count) {
        this.decorA = new Vector();
        this.game.host.loadFrameSet(8, this.decorA, false);
        this.decorC = new Vector();
        this.game.host.loadFrameSet(7, this.decorC, false);
        this.decorD = new Vector();
        this.game.host.loadFrameSet(10, this.decorD, false);
        this.decorB = new Vector();
        this.game.host.loadFrameSet(35, this.decorB, false);
        this.decorE = new Vector();
        this.game.host.loadFrameSet(17, this.decorE, true);
        // Type and variant bytes are passed to Sprite as they are; each sprite keeps this stage as
        // its owner.
        this.sideSprite = new Sprite(this, (byte) 6, (byte) 1);
        this.rightSprite = new Sprite(this, (byte) 5, (byte) 1);
        this.headSprite = new Sprite(this, (byte) 7, (byte) 1);
        this.headSprite.x = 40;
        this.headSprite.y = 40;
        this.sideSprite.x = GameCanvas.screenWidth * 3 / 4;
        this.sideSprite.y = GameCanvas.screenHeight - 20;
        this.items = new Vector();
        // Loads the round table into items; nextRound then reads it starting from round 0, so
        // round must be reset first.
        this.game.host.loadTextBlock(count - 1, this.items);
        this.round = 0;
        nextRound();
    }

    final void initJump(int stage) {
        this.decorB = new Vector();
        this.game.host.loadFrameSet(4, this.decorB, false);
        this.decorA = new Vector();
        this.game.host.loadFrameSet(3, this.decorA, false);
        this.decorC = new Vector();
        this.game.host.loadFrameSet(5, this.decorC, false);
        this.decorD = new Vector();
        this.game.host.loadFrameSet(6, this.decorD, false);
        this.sideSprite = new Sprite(this, (byte) 0, (byte) 1);
        // Starting height depends on density: with density 4 it is 13 * 4 * 4 = 208 above two
        // thirds of the screen, with density 2 it is 13 * 2 * 6 = 156.
        int startY = GameCanvas.screenHeight * 2 / 3 - 13 * this.density * (8 - this.density);
        if (stage < 7) {
            this.items = new Vector(this.partB + this.partA);
            startY = buildObstacles(this.items, this.kind, this.partB, this.partA, this.density, startY);
        } else if (stage == 7) {
            // Stage 7 chains four sections, each starting where the last ended; their sizes add up
            // to 20 + 30 + 50 + 100 = 200, which matches the vector's initial capacity.
            this.items = new Vector(200);
            int afterA = buildObstacles(this.items, (byte) -1, 10, 10, 4, startY);
            int countA = 5 + this.game.nextRandom(6);
            int afterB = buildObstacles(this.items, (byte) -1, 30 - countA, countA, 3, afterA);
            int countB = 10 + this.game.nextRandom(11);
            int afterC = buildObstacles(this.items, (byte) 4, 50 - countB, countB, 3, afterB);
            int countC = 20 + this.game.nextRandom(11);
            startY = buildObstacles(this.items, (byte) 5, 100 - countC, countC, 3, afterC);
        }
        // Extends the path three quarters of a screen beyond the last obstacle, so points still
        // cover the screen when the player reaches the top.
        buildPoints(startY - GameCanvas.screenHeight * 3 / 4);
        this.decorE = new Vector();
        this.game.host.loadFrameSet(36, this.decorE, true);
    }

    final void initRhythm(int variant) {
        this.decorA = new Vector();
        this.game.host.loadFrameSet(13, this.decorA, false);
        this.decorD = new Vector();
        this.game.host.loadFrameSet(14, this.decorD, false);
        this.decorE = new Vector();
        this.game.host.loadFrameSet(15, this.decorE, false);
        this.decorB = new Vector();
        this.game.host.loadFrameSet(16, this.decorB, false);
        this.decorC = new Vector();
        // Only variants 1 and 2 load a frame set into decorC and build points; any other value
        // leaves both empty.
        if (variant == 1) {
            this.game.host.loadFrameSet(11, this.decorC, true);
            this.points = new Vector();
            this.game.host.loadTextBlock(16, this.points);
        } else if (variant == 2) {
            this.game.host.loadFrameSet(12, this.decorC, true);
            this.points = new Vector();
            this.game.host.loadTextBlock(18, this.points);
        }
        this.sideSprite = new Sprite(this, (byte) 3, (byte) 3);
        // Sets sideSprite's starting speed from the second value of the row at partB / 10, which
        // is row 0 unless partB was set earlier.
        this.sideSprite.speed = (byte) this.game.host.transferValue(this.points, this.partB / 10, 1, 0, null, false);
        this.sideSprite.selectFrames();
        this.sideSprite.y = GameCanvas.screenHeight / 2;
        this.headSprite = new Sprite(this, (byte) 4, (byte) 1);
        this.headSprite.y = GameCanvas.screenHeight / 2;
    }

    // Adds count + extra obstacles going upward from startY and returns the y after the last one.
    final int buildObstacles(Vector list, byte type, int count, int extra, int step, int startY) {
        // Counts the type-2 sprites still to place; after the loop exactly extra of the sprites
        // are type 2 and count are type 1.
        int reserve = extra;
        for (int index = 0; index < count + extra; index++) {
            Sprite sprite;
            // Forces a type-2 sprite once the remaining slots, this one included, are no more than
            // the reserve. With count 10 and extra 10 and nothing placed early, index 10 is forced
            // because 20 - 1 - 10 = 9 is less than 10.
            if (count + extra - 1 - index < reserve) {
                sprite = new Sprite(this, (byte) 2, (byte) 1);
                if (--reserve < 0) {
                    reserve = 0;
                }
            } else if (this.game.nextRandom(2) == 1 && reserve > 0) {
                sprite = new Sprite(this, (byte) 2, (byte) 1);
                if (--reserve < 0) {
                    reserve = 0;
                }
            } else {
                sprite = new Sprite(this, (byte) 1, (byte) 1);
            }
            sprite.y = startY;
            sprite.x = GameCanvas.screenWidth * 6 / 7;
            list.addElement(sprite);
            // Types 5, 4 and -1 choose a random gap type for each sprite; types 1 to 3 are used as
            // they are. A value outside 1 to 3 leaves startY unchanged, so the next sprite sits on
            // the same y.
            byte resolved = type;
            if (type == 5) {
                resolved = (byte) (1 + this.game.nextRandom(2));
            } else if (type == 4) {
                resolved = (byte) (2 + this.game.nextRandom(2));
            } else if (type == -1) {
                resolved = (byte) (1 + this.game.nextRandom(3));
            }
            switch (resolved) {
                case 1:
                    // Each gap is its base plus nextRandom, times 5; type 3 in stages 1 and 2
                    // gives at least 30 * 5 = 150.
                    startY -= (15 + this.game.nextRandom(3)) * 5;
                    break;
                case 2:
                    startY -= (20 + this.game.nextRandom(3)) * 5;
                    break;
                case 3:
                    startY -= (30 + this.game.nextRandom(4)) * 5;
                    break;
            }
        }
        return startY;
    }

    /**
     * In mode 1 the stage tuning is set before initJump reads it. Modes 2 and 3 pass stage
     * straight on.
     */
    final void setStage(int stage) {
        // Kept for update, which changes density by level in mode 1 and sets the end threshold in
        // mode 2.
        this.level = stage;
        switch (this.mode) {
            case 1:
                switch (stage) {
                    case 1:
                        // Stage 1 leaves partA as it is, so a new stage builds just these 10 plain
                        // obstacles.
                        this.partB = 10;
                        this.density = 4;
                        this.kind = 3;
                        break;
                    case 2:
                        this.partB = 10;
                        this.partA = 10;
                        this.density = 4;
                        this.kind = 3;
                        break;
                    case 3:
                        // The two parts always add up to the stage total: a partA of 7 gives a
                        // partB of 23, 30 in all.
                        this.partA = (byte) (5 + this.game.nextRandom(6));
                        this.partB = (byte) (30 - this.partA);
                        this.density = 4;
                        this.kind = 4;
                        break;
                    case 4:
                        this.partA = (byte) (10 + this.game.nextRandom(11));
                        this.partB = (byte) (40 - this.partA);
                        this.density = 4;
                        this.kind = 5;
                        break;
                    case 5:
                        this.partA = (byte) (10 + this.game.nextRandom(11));
                        this.partB = (byte) (50 - this.partA);
                        this.density = 2;
                        this.kind = 5;
                        break;
                    case 6:
                        this.partA = (byte) (20 + this.game.nextRandom(11));
                        this.partB = (byte) (80 - this.partA);
                        this.density = 4;
                        this.kind = -1;
                        break;
                    // Stage 7 sizes its sections in initJump, so only density is set here.
                    case 7:
                        this.density = 4;
                        break;
                }
                initJump(stage);
                return;
            case 2:
                initRhythm(stage);
                return;
            case 3:
                initCatch(stage);
                return;
            default:
                return;
        }
    }

    final void nextRound() {
        this.extraA = null;
        this.extraB = null;
        for (int index = 0; index < this.counts.length; index++) {
            // Reads the three values for this round through host.transferValue with round and the
            // slot index.
            this.counts[index] = (byte) this.game.host.transferValue(this.items, this.round, index, 0, null, false);
        }
        this.phase = 0;
        if (this.counts[1] == 0) {
            this.counts[1] = (byte) (1 + this.game.nextRandom(3));
        }
        if (this.counts[2] == 0) {
            this.counts[2] = (byte) (1 + this.game.nextRandom(2));
        } else if (this.counts[2] == 3) {
            this.counts[0] = 0;
        }
        // Phase 0 length follows from slot 1: a 1 gives a timer of 30, which takes 21 updates to
        // fall below 10.
        this.timer = 40 - this.counts[1] * 10;
        byte pattern = this.counts[0];
        if (pattern == 0) {
            pattern = (byte) (1 + this.game.nextRandom(3));
        }
        this.headSprite.setState((byte) 1);
        // The pattern sets headSprite's start frame and speed and rightSprite's speed; the extras,
        // when present, get their variants here.
        switch (pattern) {
            case 1:
                this.headSprite.frame = 0;
                this.headSprite.speed = 2;
                this.rightSprite.speed = 5;
                if (this.counts[2] == 3) {
                    this.extraA = new Sprite(this, (byte) 5, (byte) 1);
                    this.extraB = new Sprite(this, (byte) 5, (byte) 3);
                    break;
                }
                break;
            case 2:
                this.headSprite.frame = 14;
                this.rightSprite.speed = 3;
                if (this.counts[2] == 3) {
                    this.extraA = new Sprite(this, (byte) 5, (byte) 1);
                    this.extraB = new Sprite(this, (byte) 5, (byte) 5);
                    break;
                }
                break;
            case 3:
                this.headSprite.frame = 14;
                this.headSprite.speed = 12;
                // Only pattern 3 creates bonusSprite, placed just left of and above headSprite.
                this.bonusSprite = new Sprite(this, (byte) 8, (byte) 11);
                this.bonusSprite.x = this.headSprite.x - 5;
                this.bonusSprite.y = this.headSprite.y - 14;
                this.bonusSprite.setState((byte) 1);
                this.rightSprite.speed = 1;
                if (this.counts[2] == 3) {
                    this.extraA = new Sprite(this, (byte) 5, (byte) 3);
                    this.extraB = new Sprite(this, (byte) 5, (byte) 5);
                    break;
                }
                break;
        }
        // Start positions are 40 times each sprite's speed on both axes; a speed of 5 starts at
        // (200, 200).
        this.rightSprite.x = 40 * this.rightSprite.speed;
        this.rightSprite.y = 40 * this.rightSprite.speed;
        if (this.extraA != null) {
            this.extraA.x = 40 * this.extraA.speed;
            this.extraA.y = 40 * this.extraA.speed;
        }
        if (this.extraB != null) {
            this.extraB.x = 40 * this.extraB.speed;
            this.extraB.y = 40 * this.extraB.speed;
        }
        // Round advances after the round is set up; once it passes half the item count minus one,
        // the session ends as completed. With 20 items that is when round reaches 10.
        if (++this.round > this.items.size() / 2 - 1 && !this.over) {
            this.ending = true;
            this.over = true;
        }
    }

    final boolean update(int delta) {
        // Returns true only on the tick that runs endGame; every other path returns false.
        if (this.over) {
            endGame();
            return true;
        }
        switch (this.mode) {
            case 1:
                // Runs scroll first so the visible windows are current before sprites are updated
                // or painted.
                scroll();
                switch (this.phase) {
                    case 0:
                        if (--this.timer < 10) {
                            this.timer = 0;
                            this.phase = 1;
                            this.sideSprite.setState((byte) 1);
                            return false;
                        }
                        return false;
                    case 1:
                        if (++this.timer > 100) {
                            this.timer = 0;
                        }
                        // Lowers density as the first visible index climbs: in level 6 it is 4 up
                        // to index 20, 3 up to 60, then 2.
                        if (this.level == 5) {
                            if (this.visibleRange[0] > 40) {
                                this.density = 3;
                            } else {
                                this.density = 4;
                            }
                        } else if (this.level == 6) {
                            if (this.visibleRange[0] > 60) {
                                this.density = 2;
                            } else if (this.visibleRange[0] > 20) {
                                this.density = 3;
                            } else {
                                this.density = 4;
                            }
                        } else if (this.level == 7) {
                            if (this.visibleRange[0] > 30) {
                                this.density = 3;
                            } else {
                                this.density = 4;
                            }
                        }
                        this.sideSprite.update(delta);
                        // Both end checks run on the same tick; if both hold, the later one leaves
                        // ending true.
                        if (this.hits > 2) {
                            this.ending = false;
                            this.over = true;
                        }
                        // Passing more than 50 above the last obstacle's y ends the session as
                        // completed.
                        if (this.sideSprite.y < ((Sprite) this.items.elementAt(this.items.size() - 1)).y - 50) {
                            this.ending = true;
                            this.over = true;
                        }
                        if (this.bonusSprite != null) {
                            this.bonusSprite.update(delta);
                        }
                        // Only obstacles inside the visible window are updated.
                        for (int index = this.visibleRange[0]; index <= this.visibleRange[1]; index++) {
                            ((Sprite) this.items.elementAt(index)).update(delta);
                        }
                        return false;
                    default:
                        return false;
                }
            case 2:
                switch (this.phase) {
                    case 0:
                        if (--this.timer < 10) {
                            this.timer = 0;
                            this.phase = 1;
                            this.headSprite.setState((byte) 1);
                            return false;
                        }
                        return false;
                    case 1:
                        if (this.level == 1) {
                            if (this.partB >= 100) {
                                this.over = true;
                                this.ending = true;
                            }
                        } else if (this.level == 2 && this.partB >= 200) {
                            this.over = true;
                            this.ending = true;
                        }
                        // Each sprite's speed comes from the row at partB / 10; a stored 4 means a
                        // random speed, 1 plus nextRandom(3).
                        this.headSprite.speed = (byte) this.game.host.transferValue(this.points, this.partB / 10, 0, 0, null, false);
                        if (this.headSprite.speed == 4) {
                            this.headSprite.speed = (byte) (1 + this.game.nextRandom(3));
                        }
                        this.sideSprite.speed = (byte) this.game.host.transferValue(this.points, this.partB / 10, 1, 0, null, false);
                        if (this.sideSprite.speed == 4) {
                            this.sideSprite.speed = (byte) (1 + this.game.nextRandom(3));
                        }
                        this.sideSprite.update(delta);
                        this.headSprite.update(delta);
                        if (this.bonusSprite != null) {
                            this.bonusSprite.update(delta);
                            return false;
                        }
                        return false;
                    default:
                        return false;
                }
            case 3:
                switch (this.phase) {
                    case 0:
                        if (--this.timer < 10) {
                            this.timer = 0;
                            this.phase = 1;
                            return false;
                        }
                        return false;
                    case 1:
                        // Sprites update in a fixed order: headSprite, sideSprite, rightSprite,
                        // then the extras and the bonus.
                        this.headSprite.update(delta);
                        this.sideSprite.update(delta);
                        this.rightSprite.update(delta);
                        if (this.extraA != null) {
                            this.extraA.update(delta);
                        }
                        if (this.extraB != null) {
                            this.extraB.update(delta);
                        }
                        if (this.bonusSprite != null) {
                            this.bonusSprite.update(delta);
                            return false;
                        }
                        return false;
                    default:
                        return false;
                }
            default:
                return false;
        }
    }

    // Stores the best result and runs a short blocking closing animation.
    final void endGame() {
        // Loop flag: the closing loop blocks the caller, sleeping 100 ms and forcing a repaint on
        // each pass.
        int running = 1;
        this.timer = 10;
        // Only a completed session in modes 1 or 2 loads frame set 38 into decorB.
        if (this.ending && (this.mode == 1 || this.mode == 2)) {
            this.game.host.loadFrameSet(38, this.decorB, true);
        }
        // Best results are stored in game.levels only when game.accessFlag(0, 0, false) returns 5:
        // mode 1 and 3 store round, mode 2 stores partB, each only if it beats the stored value.
        if (this.game.accessFlag(0, 0, false) == 5) {
            switch (this.mode) {
                case 1:
                    if (this.round > this.game.levels[0]) {
                        this.game.levels[0] = (short) this.round;
                    }
                    break;
                case 2:
                    if (this.partB > this.game.levels[1]) {
                        this.game.levels[1] = (short) this.partB;
                    }
                    break;
                case 3:
                    if (this.round > this.game.levels[2]) {
                        this.game.levels[2] = (short) this.round;
                    }
                    break;
            }
        }
        while (running != 0) {
            switch (this.mode) {
                case 1:
                    // From a timer of 10, a failure counts down by 2 and stops after 6 passes; a
                    // completed session counts by 1 and stops after 11 passes.
                    if (!this.ending) {
                        this.timer -= 2;
                        if (this.timer < 0) {
                            running = 0;
                            break;
                        }
                    } else if (--this.timer < 0) {
                        running = 0;
                        break;
                    }
                    break;
                case 2:
                    if (!this.ending) {
                        // A failed mode 2 session also steps headSprite's overlay frame through
                        // decorB's frames, wrapping to 0.
                        if (++this.headSprite.overlayFrame > GameCanvas.getFrameCount(this.decorB) - 1) {
                            this.headSprite.overlayFrame = 0;
                        }
                        if (--this.timer < 0) {
                            running = 0;
                            break;
                        }
                    } else if (--this.timer < 0) {
                        running = 0;
                        break;
                    }
                    break;
                case 3:
                    // Mode 3 stops after one pass.
                    running = 0;
                    break;
            }
            // A break leaves only the switch, so even the last pass sleeps and repaints, and paint
            // sees the final timer.
            this.game.host.sleep(100);
            this.game.host.repaintNow();
        }
    }
}
