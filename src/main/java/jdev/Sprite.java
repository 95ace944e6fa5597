/*
 * Runs one animated object of a GameStage mini-game: kind chooses its behaviour and mode its
 * phase. update takes a key code, forwards it to onKey, then advances frame and position for the
 * kind, runs checkHit and updates shared stage fields such as hits, round, partB, over and
 * bonusSprite. setState sets mode, resets frame and picks the frame set from the stage's decor
 * vectors, and paint draws according to kind. When kind 7 finishes its animation, it launches the
 * stage's rightSprite, extraA and extraB along paths from trajectory.
 */
package jdev;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Sprite {
	/**
	 * Added each tick to the horizontal velocity of kind 5 sprites; it is also the g in
	 * trajectory.
	 */
	static int gravity = -1;
	boolean finished;
	/**
	 * Wrapped back to 1 after 100; the tick % n tests use it to run a step only every n ticks.
	 */
	int tick;
	GameStage game;
	/**
	 * speed is clamped to at least 1 and reused per kind: as the coordinate scale for kind 5, the
	 * tick interval for kind 4, the start frame for kinds 6 and 8, the frame set choice for kind 3
	 * and a countdown for kind 7.
	 */
	byte mode; byte kind; byte speed = 1;
	/**
	 * overlayFrame is the overlay drawn by paintArc for kind 4 (negative hides it) and the
	 * horizontal velocity for kind 5, whose vertical velocity is dy.
	 */
	int frame, overlayFrame;
	Vector frames;
	int offsetX, offsetY;
	int dy;
	int x, y;
	
	public Sprite(GameStage g, byte k, byte v0) {
		game = g;
		kind = k;
		// A 240 by 320 screen gives a start of (205, 240).
		y = GameCanvas.screenHeight * 3 / 4;
		x = GameCanvas.screenWidth * 6 / 7;
		
		if (v0 < 1) v0 = 1;
		speed = v0;
		if (kind == 4) overlayFrame = -1;
		setState((byte)0);
	}
	
	// Solves the launch parameters of a parabolic path under gravity; results are fixed-point values.
	final long[] trajectory(long xp, long yp, long xp2, long yp2, long xp3, long yp3) {
		if (xp3 == 0) xp3 = 1;
		// With dx and dy taken from the first point, the argument of integerSqrt equals 10000 * t
		// * t, where t is the ticks needed to reach the second point. root therefore stands for
		// 100 * t and v for 10000 * t, so vx and vy are the launch velocities scaled by 10000;
		// callers pass them through roundDigits with 4.
		long root = GameScene.integerSqrt(20000L * ((yp2 - yp) * (xp3 - xp) - (yp3 - yp) * (xp2 - xp)) * (xp2 - xp)
				/ (gravity * (xp3 - xp) * (xp2 - xp3)));
		long v = root * 100;
		if (v <= 0) v = -1 * v;
		long vx = (xp2 - xp) * 100000000L / v;
		long vy = ((yp2 - yp) * 100000000L - gravity * v * v / 2L) / v;
		return new long[]{vx, vy};
	}

	/**
	 * Kind 3 scores when its own frame is 0, 1 or the last one while the stage's headSprite shows
	 * frame 0 or 1 and is finished. Clearing finished and setting its overlay to 0 makes each
	 * finish count only once.
	 */
	final boolean checkHit() {
		switch (kind) {
		case 3:
			if (frame == 0 || frame == 1 || frame == (frameCount() - 1)) {
				if (game.headSprite.frame == 0 || game.headSprite.frame == 1) {
					if (game.headSprite.finished) {
						game.headSprite.finished = false;
						game.headSprite.overlayFrame = 0;
						return true;
					}
				}
			}
			break;
		case 0:
			short[] b1 = new short[4];
			short[] b2 = new short[4];
			game.game.host.computeVectorBounds(x, y, frames, frame, b1);
			// The hit box is squeezed to a 16-pixel band around its vertical centre; this local
			// offsetY shadows the field and leaves it unchanged.
			int offsetY = ((b1[1] + b1[3]) / 2);
			b1[1] = (short) (offsetY - 8);
			b1[3] = (short) (offsetY + 8);			
			for (int i = game.visibleRange[0]; i <= game.visibleRange[1]; i++) {
				Sprite s = (Sprite) game.items.elementAt(i);
				game.game.host.computeVectorBounds(s.x, s.y, s.frames, s.frame, b2);
				// round becomes one past the index of the last item checked that lies within 16
				// pixels vertically; a hit returns before later items are reached.
				if (Math.abs(y - s.y) < Math.abs(b1[3] - b1[1])) {
					game.round = (i + 1);
				}
				if (GameCanvas.intersects(b1, b2)) {
					if (s.kind == 1) {
						// Targets must still be in mode 0, and setState(2) takes them out of it,
						// so a target is hit only once. Kind 1 targets need this sprite in mode 1,
						// or in mode 2 outside frames 3 and 4; kind 2 targets need frame 2 or
						// later.
						if (((frame != 3 && frame != 4 && mode == 2) || mode == 1) && s.mode == 0) {
							s.setState((byte)2);
							return true;
						}
					} else if (s.kind == 2 && s.mode == 0 && frame >= 2) {
						s.setState((byte)2);
						return true;
					}
				}
			}
			break;
		default:
			break;
		}
		return false;
	}
	
	/**
	 * Only KEY_NUM5 acts: it moves kind 0 from mode 1 to 2 and kinds 3 and 6 from mode 0 to 2.
	 */
	final void onKey(int k) {
		switch (k) {
		case Canvas.KEY_NUM5:
			switch (kind) {
			case 0:
				if (mode == 1) {
					setState((byte)2);
				}
				break;
			case 3:
			case 6:
				if (mode == 0) {
					setState((byte)2);
				}
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	final void paint(Graphics g) {
		switch (kind) {
		case 4:
			// Kind 4 steps run from 0 to 13, so frame / 3 shows sprite frames 0 to 4, while
			// paintArc receives the full step.
			game.game.host.drawVectorFrame(g, frames, x - offsetX, y - offsetY, frame / 3, -1);
			paintArc(g, frame);
			break;
		case 5:
			if (mode == 0) return;
			paintScaled(g);
			break;
		case 8:
			drawSparkle(g);
			break;
		case 3:
		case 0:
		case 2:
		case 1:
		case 6:
		default:
			game.game.host.drawVectorFrame(g, frames, x - offsetX, y - offsetY, frame, -1);
			break;
		}
	}
	
	final void drawSparkle(Graphics g) {
		g.setColor(0x000000);
		// Ray length cycles from 2 to 5 with frame; rays start 5 pixels out on the axes and 3 on
		// the diagonals.
		int a = 2 + frame % 4;
		g.drawLine(x - 5 - a, y, x - 5, y);
		g.drawLine(x + 5, y, x + 5 + a, y);
		g.drawLine(x, y - 5 - a, x, y - 5);
		g.drawLine(x, y + 5, x, y + 5 + a);
		g.drawLine(x - 3 - a, y - 3 - a, x - 3, y - 3);
		g.drawLine(x + 3, y - 3, x + 3 + a, y - 3 - a);
		g.drawLine(x - 3 - a, y + 3 + a, x - 3, y + 3);
		g.drawLine(x + 3, y + 3, x + 3 + a, y + 3 + a);
	}
		
	final void paintArc(Graphics g, int type) {
		short x1, y1, angle, delta;
		x1 = y1 = angle = delta = 0; 
		short[] b = new short[4];
		game.game.host.computeVectorBounds(x, y, frames, 0, b);
		int w0 = (b[2] - b[0]) / 2;
		
		// Steps are paired (2 and 13, 3 and 12, up to 7 and 8), so the arc shrinks and then grows
		// back. MIDP angles run counter-clockwise from three o'clock, so a start of 270 with a 180
		// sweep draws the right half and a start of 90 the left half. Steps 0 to 4 narrow the
		// right half to zero width, and steps 5 to 7 widen the left half.
		switch (type) {
		case 0:
		case 1:
			b[0] = (short) (((b[0] + b[2]) / 2) - (w0) - 30);
			b[2] -= 2;
			x1 = b[0];
			y1 = b[1];
			angle = 270;
			delta = 180;
			break;
		case 13:
		case 2:
			b[0] = (short) (((b[0] + b[2]) / 2) - (((w0 * 2) / 3)) - 15);
			b[2] -= ((w0 / 3) + 2);
			x1 = b[0];
			y1 = b[1];
			angle = 270;
			delta = 180;
			break;
		case 12:
		case 3:
			b[0] = (short) (((b[0] + b[2]) / 2) - w0 / 3 - 15);
			b[2] -= w0 * 2 / 3 + 2;
			x1 = b[0];
			y1 = b[1];
			angle = 270;
			delta = 180;
			break;
		case 11:
		case 4:
			b[0] = b[2] = (short) ((b[0] + b[2]) / 2);
			x1 = b[0];
			y1 = b[1];
			angle = 270;
			delta = 180;
			break;
		case 10:
		case 5:
			b[0] = b[2] = (short) ((b[0] + b[2]) / 2);
			b[0] = (short) (b[2] - ((w0 + 5) / 3) - 5);
			b[2] += (w0 + 5) / 3 + 5 * 11;
			x1 = b[0];
			y1 = b[1];
			angle = 90;
			delta = 180;
			break;
		case 9:
		case 6:
			b[0] = b[2] = (short) ((b[0] + b[2]) / 2);
			b[0] = (short) (b[2] - ((w0 + 5) * 2 / 3) - 5);
			b[2] += (w0 + 5) * 2 / 3 + 5 * 11;
			x1 = b[0];
			y1 = b[1];
			angle = 90;
			delta = 180;
			break;
		case 8:
		case 7:
			b[0] = b[2] = (short) ((b[0] + b[2]) / 2);
			b[0] = (short) (b[2] - ((w0 + 5)) - 5);
			b[2] += w0 + 5 + 5 * 14;
			x1 = b[0];
			y1 = b[1];
			angle = 90;
			delta = 180;
			break;
		default:
			break;
		}
		g.setColor(0x000000);
		g.setStrokeStyle(Graphics.SOLID);

		// The clip trims 20 pixels from the top and the bottom of the box, or 25 and 21 at level
		// 2.
		if (game.level == 2) {
			g.setClip(b[0] - 1, b[1] + 25, (b[2] - b[0]) + 2, b[3] - b[1] - 46);
		} else {
			g.setClip(b[0] - 1, b[1] + 20, (b[2] - b[0]) + 2, b[3] - b[1] - 40);
		}
		g.drawArc(x1, y1, b[2] - b[0], b[3] - b[1], angle, delta);
		
		if (overlayFrame >= 0) {
			game.game.host.drawVectorFrame(g, game.decorB, game.sideSprite.x, game.sideSprite.y, overlayFrame, -1);
		}
	}
		
	final void paintScaled(Graphics g) {
		int f = 0;
		// y / speed is the screen row. The band between 40 pixels from the top and 20 from the
		// bottom is split into quarters for frames 0 to 3: with screenHeight 320 the bounds are
		// 105, 170 and 235, so row 150 uses frame 1.
		int stageHeight = GameCanvas.screenHeight - 20 - 40;
		if (y / speed < (40 + (stageHeight / 4))) {
			f = 0;
		} else if (y / speed < (40 + (stageHeight / 2))) {
			f = 1;
		} else if (y / speed < (40 + ((stageHeight * 3) / 4))) {
			f = 2;
		} else {
			f = 3;
		}
		// The last drawVectorFrame argument is 0 once counts[2] is 1 and the sprite is below the
		// top third; otherwise it is -1 for rightSprite and 1 for any other sprite.
		if ((game.counts[2] == 1) && (y / speed > (GameCanvas.screenHeight / 3))) {
			game.game.host.drawVectorFrame(g, frames, x / speed, y / speed, f, 0);
			return;
		}
		if (this == game.rightSprite) {
			game.game.host.drawVectorFrame(g, frames, x / speed, y / speed, f, -1);
		} else {
			game.game.host.drawVectorFrame(g, frames, x / speed, y / speed, f, 1);
		}
	}
	
	final void drawMarker(Graphics g, int flag) {
		if (flag >= 0) {
			game.game.host.drawVectorFrame(g, game.decorB, x - offsetX, y - offsetY, game.timer % GameCanvas.getFrameCount(game.decorB), -1);
		}
	}
	
	final int frameCount() {
		return ((int[])frames.elementAt(1)).length;
	}
	
	final void update(int key) {
		tick++;
		if (tick > 100) tick = 1;
		
		onKey(key);
		switch (kind) {
		case 0:
			if (checkHit()) game.hits++;
			
			switch (mode) {
			case 2:
				// y and offsetY move together, so the drawn row y - offsetY stays put while the y
				// used for hit bounds rises.
				y -= 5;
				offsetY -= 5;	    
				if (tick % 2 == 0) {
					frame++;
					if (frame >= frameCount())
						setState((byte)1);
				}
				break;
			case 1:
				// Rises 12 - 2 * density pixels per tick and advances every density ticks: density
				// 2 gives 8 pixels and a new frame every 2 ticks.
				y -= 8 - game.density + (4 - game.density); 
				offsetY -= 8 - game.density + (4 - game.density); 
				if (tick % game.density == 0) {
					if (++frame >= frameCount())
						frame = 0;
				}
				break;
			case 0:
				frame = 0;
				break;
			}
			break;
		case 6:
			switch (mode) {
			case 2:
				if (tick % 2 == 0) {
					// Frames step by 1 up to 3 and by 2 after that, so parity records the outcome.
					// A catch at frame 3 jumps to 4 and keeps the frames even, and only an even
					// final frame calls nextRound: with 9 frames a catch runs 4, 6, 8, 10 and a
					// miss runs 5, 7, 9.
					if (frame < 3) {
						frame = frame + 1;
					} else {
						frame = frame + 2;
					}
					if (frame >= frameCount()) {
						if (frame % 2 == 0) {
							game.nextRound();
						}
						setState((byte) 0);
					}
				}
				if ((frame == 3) && (Math.abs(y - game.rightSprite.y / game.rightSprite.speed) <= 8)) {
					frame = 4;
					game.rightSprite.setState((byte) 0);
					game.rightSprite.x = 40 * game.rightSprite.speed;
					game.rightSprite.y = 40 * game.rightSprite.speed;
				}
				break;
			default:
				break;
			}
			break;
		case 3:
			if (checkHit()) {
				if (++game.hits > 0) game.over = true;
			}
			
			switch (mode) {
			case 2:
				if (tick % 1 == 0) {
					frame++;
					if (frame >= frameCount()) {
						setState((byte)0);
					}
				}
				break;
			case 0:
			case 1:
			}
			break;
		case 1:
		case 2:
			// Kinds 1 and 2 copy sideSprite's offsets so they are drawn aligned with it; in mode 2
			// they stop at frame 3.
			offsetX = game.sideSprite.offsetX;
			offsetY = game.sideSprite.offsetY;
			switch (mode) {
			case 0:
			case 1:
				break;
			case 2:
				if (tick % 2 == 0) {
					frame++;
					if (frame > 3)
						frame = 3;
				}
				break;
			}
			
			break;
		case 4:
			switch (mode) {
			case 0:
				break;
			case 1:
				if (tick % speed == 0) {
					// Wrapping past 13 counts a cycle in partB and sets finished, which checkHit
					// consumes.
					if (++frame > 13) {
						game.partB++;
						frame = 0;
						finished = true;
					}
				}
				break;
			}
			break;
		case 5:
			switch (mode) {
			case 0:
				break;
			case 1:
				// overlayFrame changes by gravity each tick and moves x, while dy moves y. A kind
				// 8 bonusSprite appears when counts[2] is 1 and y / speed comes within
				// |overlayFrame / speed| of a third of the screen height; after that it follows
				// this sprite in screen pixels.
				overlayFrame += gravity;
				x += overlayFrame;
				y += dy;
				if (game.bonusSprite == null) {
					if (Math.abs(y / speed - GameCanvas.screenHeight / 3) <= (Math.abs(overlayFrame / speed))) {
						if (game.counts[2] == 1) {
							game.bonusSprite = new Sprite(game, (byte)8, (byte)4);
							game.bonusSprite.x = x / speed;
							game.bonusSprite.y = y / speed;
							game.bonusSprite.setState((byte)1);
						}
					}
				} else {
					game.bonusSprite.x = x / speed;
					game.bonusSprite.y = y / speed;
				}
				// Falling past the bottom resets the sprite to mode 0 at (40, 40) scaled. For
				// rightSprite each fall adds a hit, the game ends with ending false once hits
				// exceeds 2, and the next round starts.
				if (y / speed > GameCanvas.screenHeight) {
					setState((byte)0);
					x = 40 * speed; y = 40 * speed;					
					if (this == game.rightSprite) {
						if (++game.hits > 2) {
							game.ending = false;
							game.over = true;
						}
						game.nextRound();
					}
				}
				break;
			default:
				break;
			}
			break;
			
		case 7:
			switch (mode) {
			case 0:
				break;
			case 1:
				// speed first drops by one per tick down to 1; only then does the frame advance
				// every tick.
				if (speed > 1) {
					speed--;
					break;
				}
				if (tick % speed == 0) {					
					if (++frame > (frameCount() - 1)) {
						setState((byte) 0);
						// Arguments go in (y, x) order, so the path's horizontal axis is the
						// screen's vertical one. The path runs from the sprite, through a point
						// near mid-screen offset by nextRandom(20), to 20 pixels above the bottom
						// at three quarters of the width, all times speed; a[0] therefore becomes
						// dy.
						long[] a = game.rightSprite.trajectory(game.rightSprite.y, game.rightSprite.x,
								(GameCanvas.screenHeight / 2 - 10 + game.game.nextRandom(20)) * game.rightSprite.speed,
								(GameCanvas.screenWidth / 2 + game.game.nextRandom(20)) * game.rightSprite.speed,
								(GameCanvas.screenHeight - 20) * game.rightSprite.speed,
								(GameCanvas.screenWidth * 3 / 4) * game.rightSprite.speed);

						game.rightSprite.overlayFrame = GameScene.roundDigits(a[1], 4);
						game.rightSprite.dy = GameScene.roundDigits(a[0], 4);
						game.rightSprite.setState((byte) 1);
						if (game.extraA != null) {
							a = game.extraA.trajectory(game.extraA.y, game.extraA.x,
									(GameCanvas.screenHeight / 2 - 10 + game.game.nextRandom(20)) * game.extraA.speed,
									(GameCanvas.screenWidth / 2 + game.game.nextRandom(20)) * game.extraA.speed,
									(GameCanvas.screenHeight - 20) * game.extraA.speed,
									(GameCanvas.screenWidth * 3 / 4) * game.extraA.speed);
							game.extraA.overlayFrame = GameScene.roundDigits(a[1], 4);
							game.extraA.dy = GameScene.roundDigits(a[0], 4);
							game.extraA.setState((byte) 1);
						}
						if (game.extraB != null) {
							a = game.extraB.trajectory(game.extraB.y, game.extraB.x,
									(GameCanvas.screenHeight / 2 - 10 + game.game.nextRandom(20)) * game.extraB.speed,
									(GameCanvas.screenWidth / 2 + game.game.nextRandom(20)) * game.extraB.speed,
									(GameCanvas.screenHeight - 20) * game.extraB.speed,
									(GameCanvas.screenWidth * 3 / 4) * game.extraB.speed);
							game.extraB.overlayFrame = GameScene.roundDigits(a[1], 4);
							game.extraB.dy = GameScene.roundDigits(a[0], 4);
							game.extraB.setState((byte) 1);
						}
					}
				}
				break;
			default:
				break;
			}
			break;
		case 8:
	        switch (mode) {
			case 0:
				break;
	        case 1:
		        // frame counts down from speed, as set by setState(1). With the speed of 4 given
		        // by kind 5, bonusSprite is cleared on the fifth update.
		        if (tick % 1 == 0) {
			        if (--frame < 0) game.bonusSprite = null;
		        }
		        break;
	        }
	        break;
		default:
			break;
		}
	}

	/**
	 * frame is reset before the choices below. Mode 1 sets the start frame for kinds 3, 6 and 8,
	 * and mode 2 starts kinds 1 and 2 at frame 1.
	 */
	final void setState(byte newMode) {
		mode = newMode;
		frame = 0;
		
		switch (mode) {
		case 0:
			switch (kind) {
			case 0:
				frames = game.decorB;
				break;
			case 7:
				// Kind 7 uses decorE from round 15 on level 11 and from round 100 on level 12.
				if ((game.level == 11 && game.round >= 15) || (game.level == 12 && game.round >= 100)) {
					frames = game.decorE;
				} else {
					frames = game.decorC;
				}
				break;
			case 1:
				frames = game.decorC;
				break;
			case 5:
				frames = game.decorD;
				break;
			case 4:
				frames = game.decorC;
				break;
			case 3:
				selectFrames();
				break;
			case 6:
				frames = game.decorA;
				break;
			case 2:
				frames = game.decorD;
				break;
			}
			break;
		case 1:
			switch (kind) {
			case 0:
				frames = game.decorB;
				break;
			case 3:
				frame = 2;
				break;
			case 6:
				frame = speed;
				break;
			case 8:
				frame = speed;
				break;
			}
			break;
		case 2:
			switch (kind) {
			case 0:
				frames = game.decorA;
				break;
			case 1:
			case 2:
				frame = 1;
				break;
			}
			break;
		}
	}
	
	final void selectFrames() {
		// Any speed other than 1, 2 or 3 leaves frames as it was.
		switch (speed) {
		case 1:
			frames = game.decorA;
			break;
		case 2:
			frames = game.decorD;
			break;
		case 3:
			frames = game.decorE;
		}
	}
}
