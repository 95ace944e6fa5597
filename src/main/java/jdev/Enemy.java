/*
 * Drives a sprite actor whose behaviour is a small state machine held in the byte array state and
 * the short array data. act either passes a numbered action to the scene's script runner or, for a
 * negative action, advances the state in state[10] by one tick: wandering toward random targets,
 * bouncing, catching the scene's toy, timed animations and ending the day. changeState and
 * setPhase switch states and choose the animation row in state[7]. draw, drawFrame, drawEffect and
 * checkVisible read the same arrays, offset by the scene's camera values. init fills the position,
 * flags and frames that the rest reads, and save and load round-trip data and state.
 */
package jdev;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public class Enemy
{
	// Unit step (dx, dy) for each of the eight direction indices
	static final byte[][] DIRECTIONS = {
		{-1, 1},
		{0, 1},
		{1, 1},
		{1, 0},
		{1, -1},
		{0, -1},
		{-1, -1},
		{-1, 0}
	};
	/**
	 * Byte slots: 0 and 1 the tile cell from init, 2 and 3 copies of it (state[3] is also the
	 * effect frame in state 6), 4 a countdown, 5 the phase, 6 the frame within the animation, 7
	 * the animation row or -1 for hidden, 8 the script index, 9 the animation or direction from
	 * the last changeState, 10 the current state, 11 set to 2 when frames are given.
	 */
	protected byte[] state;
	/**
	 * Packed as laid out in act. Only init sets it, and only when animation frames are supplied.
	 */
	protected int flags;
	/**
	 * Short slots: 0 and 1 the screen position, 3 and 4 a target point (data[3] is the height
	 * while bouncing), 5 a direction or vertical speed, 6 a frame offset, 7 the tick divisor for
	 * walking.
	 */
	protected short[] data;
	/**
	 * Rows of sprite frames passed to host.drawSpriteSet. Some rows are used by fixed index, for
	 * example 1, 39, 52 and 53.
	 */
	protected int[][] frames;
	/**
	 * Holds the last result of checkVisible, so a change can be detected.
	 */
	protected boolean visible;
	/**
	 * Runs from act when state[8] is not positive.
	 */
	static int[] defaultScript = {
		273678753, 689963808, -1991245422
	};
	protected GameScene scene;
	/**
	 * Rectangle in the same left, top, right, bottom layout as the box built in act's state 3. It
	 * starts zeroed.
	 */
	short[] touchArea;

	/**
	 * The x and y arguments are not stored; the position comes from init.
	 */
	public Enemy(GameScene scene, int x, int y)
	{
		this.touchArea = new short[4];
		this.scene = scene;
		this.data = new short[9];
		this.state = new byte[12];
		// Keeps draw and drawFrame from drawing until an animation row is chosen.
		this.state[7] = -1;
	}

	/**
	 * Runs only for modes above 1, and only modes 2 to 5 do anything.
	 */
	private void updateFall(int mode)
	{
		switch (mode)
		{
			case 2:
			case 3:
				// Gravity adds 2 to the speed each tick. From the ground with speed -8, the height
				// goes 94, 90, 88, 88, 90, 94, 100. It lands at speed 6, so each bounce loses 2.
				this.data[5] += 2;
				this.data[3] += this.data[5];
				// Bouncing ends when a clamp leaves speed -2. The next tick brings the speed to 0
				// and the height stays on data[1].
				if (this.data[5] == 0 && this.data[3] == this.data[1])
				{
					this.changeState(0, 0);
					this.state[6] = 0;
				}

				// Clamps to the ground line and reverses the speed, which is the bounce.
				if (this.data[3] >= this.data[1])
				{
					this.data[3] = this.data[1];
					this.data[5] = (short)(-this.data[5]);
				}

				// Movement runs every tick, but frames advance only on even values of
				// flagWords[0].
				if (this.scene.flagWords[0] % 2 != 0)
				{
					return;
				}

				this.state[6]++;

				if (this.state[6] > this.frames[this.state[7]].length - 1)
				{
					this.state[6] = 0;
				}
				break;
			case 4:
				// Mode 4 stays still and animates on even ticks.
				this.data[5] = 0;
				if (this.scene.flagWords[0] % 2 != 0)
				{
					return;
				}

				this.state[6]++;

				if (this.state[6] > this.frames[this.state[7]].length - 1)
				{
					this.state[6] = 0;
				}
				break;
			case 5:
				// Mode 5 advances a frame every fourth tick.
				if (this.scene.flagWords[0] % 4 == 0)
				{
					this.state[6]++;

					if (this.state[6] > this.frames[this.state[7]].length - 1)
					{
						this.state[6] = 0;
					}
				}

				this.data[5] = 0;
				break;
		}
	}

	/**
	 * Does nothing here. act calls it with its arg after stepping any state below 3. It can be
	 * overridden.
	 */
	void onEvent(int key, boolean autoMode)
	{

	}

	final void draw(Graphics g, short[] viewport)
	{
		// A negative row means the actor is hidden.
		if (this.state[7] < 0)
		{
			return;
		}

		// Screen position plus the scene's camera offsets in cameraBounds[6] and [7]. Every draw
		// call here clamps the frame index to the row length.
		int x = this.data[0] + this.scene.cameraBounds[6];
		int y = this.data[1] + this.scene.cameraBounds[7];

		// A mode-1 actor in state 3 draws only its moving point, with a dotted line from there
		// back to its home position.
		if (this.state[10] == 3 && this.getMode() == 1)
		{
			int fx = this.data[3] + this.scene.cameraBounds[6];
			int fy = this.data[4] + this.scene.cameraBounds[7];

			g.setStrokeStyle(Graphics.DOTTED);
			g.setColor(0xFF7DB0);
			g.drawLine(fx, fy, x, y);

			// Restores the solid stroke so later drawing is not dotted.
			g.setStrokeStyle(Graphics.SOLID);
			this.scene.host.drawSpriteSet(g, this.frames[this.state[7]], fx, fy,
					Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, viewport);
			return;
		}

		this.scene.host.drawSpriteSet(g, this.frames[this.state[7]], x, y,
				Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, viewport);

		if (this.getMode() == 0)
		{
			if (this.scene.stats[6] < 30)
			{
				// Overlay frames cycle every two ticks of flagWords[0]. With a row length of 4 and
				// a tick of 10, 10 / 2 % 4 gives frame 1.
				this.scene.host.drawSpriteSet(g, this.frames[52], x, y, Math.min(this.scene.flagWords[0] / 2 % this.frames[52].length, this.frames[52].length - 1), -1, viewport);
			}

			if (this.scene.stats[7] < 30)
			{
				this.scene.host.drawSpriteSet(g, this.frames[53], x, y, Math.min(this.scene.flagWords[0] / 2 % this.frames[53].length, this.frames[53].length - 1), -1, viewport);
			}
		}

		// A negative state[3] means the effect in state 6 has finished.
		if (this.state[10] == 6 && this.state[3] >= 0)
		{
			this.drawEffect(g);
		}

		// A mode-1 actor at rest also shows row 1 at its target point.
		if (this.getMode() == 1 && this.state[10] == 0)
		{
			int fx = this.data[3] + this.scene.cameraBounds[6];
			int fy = this.data[4] + this.scene.cameraBounds[7];
			this.scene.host.drawSpriteSet(g, this.frames[1], fx, fy, Math.min(this.state[6], this.frames[1].length - 1), -1, viewport);
		}
	}

	final void drawEffect(Graphics g)
	{
		int x = this.data[0] + this.scene.cameraBounds[6];
		int y = this.data[1] + this.scene.cameraBounds[7];
		// No viewport is passed, unlike draw.
		this.scene.host.drawSpriteSet(g, this.frames[39], x, y,
				Math.min(this.state[3], this.frames[39].length - 1), -1, null);
	}

	final void drawFrame(Graphics g, short[] vp)
	{
		if (this.state[7] < 0) return;

		// Places the sprite at data[2], data[3], not at the data[0], data[1] used by draw.
		int fx = this.data[2] + this.scene.cameraBounds[6];
		int fy = this.data[3] + this.scene.cameraBounds[7];
		this.scene.host.drawSpriteSet(g, this.frames[this.state[7]], fx, fy, this.state[6], -1, vp);
	}

	// Direction index towards the target in data[3], data[4]; -1 when already close
	final int computeDirection()
	{
		// The dead zone is 5 on each axis. Each result indexes DIRECTIONS toward the target: a
		// target 10 left and 20 below gives 0, which is (-1, 1).
		int dir = -1;
		if (this.data[3] - this.data[0] < -5)
		{
			if (this.data[4] - this.data[1] < -5)
				dir = 6;
			else if (this.data[4] - this.data[1] > 5)
				dir = 0;
			else
				dir = 7;
		}
		else if (this.data[3] - this.data[0] > 5)
		{
			if (this.data[4] - this.data[1] < -5)
				dir = 4;
			else if (this.data[4] - this.data[1] > 5)
				dir = 2;
			else
				dir = 3;
		}
		else if (this.data[4] - this.data[1] < -5)
		{
			dir = 5;
		}
		else if (this.data[4] - this.data[1] > 5)
		{
			dir = 1;
		}

		return dir;
	}

	final int[] getLastFrame()
	{
		// Returns null when init had no frames.
		if (this.frames == null)
		{
			return null;
		}
		return this.frames[this.frames.length - 1];
	}

	final int getCoord(int mode)
	{
		// Modes 0 and 1 return the screen y. Other modes build a value from the tile cell: row 3,
		// column 7 gives 100 + 300 - 7 = 393.
		if (mode < 2)
		{
			return this.data[1];
		}
		else
		{
			return 100 + this.state[1] * 100 - this.state[0];
		}
	}

	final int getMode()
	{
		// Bits 4 to 9 of flags.
		return this.flags >> 4 & 63;
	}

	final int getPhase()
	{
		return this.state[5];
	}

	final boolean checkVisible(short[] viewArea)
	{
		// A framed actor with row -1 is never visible. An actor without frames is tested by its
		// tile cell.
		boolean touch = this.state[7] >= 0 || this.frames == null;
		if (touch)
		{
			if (this.frames == null)
			{
				// The camera's cell range in cameraBounds[2] to [5] is widened by one. With [2] =
				// 4 and [4] = 10, columns 3 to 10 pass.
				touch = this.state[0] >= this.scene.cameraBounds[2] - 1 && this.state[0] < this.scene.cameraBounds[4] + 1 && this.state[1] >= this.scene.cameraBounds[3] - 1 && this.state[1] < this.scene.cameraBounds[5] + 1;
			}
			else
			{
				short[] bounds = new short[]{
					0, 0, 0, 0
				};
				int x = this.data[0] + this.scene.cameraBounds[6];
				int y = this.data[1] + this.scene.cameraBounds[7];
				int[] frame = this.frames[this.state[7]];
				int index = Math.min(this.state[6], frame.length - 1);
				// Measures the current frame at its screen spot and tests it against viewArea.
				this.scene.host.computeSpriteBounds(x, y, frame[index], bounds, -1);
				touch = GameCanvas.intersects(viewArea, bounds);
			}
		}

		// Only a change in visibility sets value 4 in scene.dirtyFlags.
		if (this.visible != touch)
		{
			this.scene.dirtyFlags |= 4;
			this.visible = touch;
		}

		return touch;
	}

	final void load(DataInputStream in) throws Exception
	{
		// Must read in the same order save writes: data first, then state.
		this.data = (short[]) this.scene.host.readArray(in, 0, 2);
		in.read(this.state);
	}

	final boolean act(int action, int arg)
	{
		// flags: bits 0-3 frame delay, 4-9 mode, 10-15 speed, 16-23 half width, 24-31 half height
		int mode = this.flags >> 4 & 63;
		// Used as a divisor in state 0 for mode 1 and in state 4, so those need a non-zero delay.
		int frameDelay = this.flags & 15;
		// Pixels per step in states 8 and 12, multiplied by a DIRECTIONS unit.
		int speed = this.flags >> 10 & 63;
		if (action >= 0)
		{
			// Numbered actions reach the scene's script runner only for modes above 0 or actors
			// without frames. A framed mode-0 actor ignores them.
			if (mode > 0 || this.frames == null)
			{
				// A positive state[8] selects that script from mapLayers, its labels and a slot
				// value. Otherwise defaultScript runs with 1 and labels[0]. The script's result is
				// returned.
				return this.state[8] > 0 ? this.scene.runScript(this.scene.mapLayers[this.state[8]], action, this.scene.accessSlot(-1, this.state[8], 0, false), this.scene.accessSlot(-1, 0, 0, false), this.scene.labels[this.state[8]], this) : this.scene.runScript(defaultScript, action, 1, this.scene.accessSlot(-1, 0, 0, false), this.scene.labels[0], this);
			}

			return false;
		}

		// A negative action is a tick. The tick path always returns false.
		if (this.frames == null)
		{
			return false;
		}

		int tx = 0;
		int ty = 0;
		int delta = 0;
		switch (this.state[10])
		{
			case 0:
				if (this.getMode() == 1)
				{
					if (this.scene.flagWords[0] % frameDelay == 0 && ++this.state[6] > this.frames[this.state[7]].length - 1)
					{
						this.state[6] = 0;
					}
				}
				else if (this.getMode() == 0)
				{
					// Picks a random target: x is 10 plus nextRandom(screenWidth - 20), and y is
					// half the screen height plus a random part.
					this.data[3] = (short)(10 + this.scene.nextRandom(GameCanvas.screenWidth - 20));
					this.data[4] = (short)(GameCanvas.screenHeight / 2 + this.scene.nextRandom(GameCanvas.screenHeight / 2 - 20));
					this.data[5] = (short)this.computeDirection();

					// A target inside the dead zone keeps the actor idle. Otherwise it walks in
					// state 8 with the direction row as its animation.
					if (this.data[5] < 0)
					{
						this.changeState(this.state[9], 0);
					}
					else
					{
						this.changeState(this.data[5], 8);
					}

					// Frame offset used by the rest pose in state 4 and by the frame set when a
					// walk ends.
					this.data[6] = (short)this.scene.nextRandom(6);
					// When stats[6] is below 30, half the time the actor rests instead of walking,
					// and walks use divisor 3 or 4 rather than 1 or 2, so steps come less often.
					if (this.scene.stats[6] < 30)
					{
						if (this.scene.nextRandom(2) == 0)
						{
							this.changeState(this.state[9], 4);
						}
						else
						{
							this.data[7] = (short)(3 + this.scene.nextRandom(2));
						}
					}
					else
					{
						this.data[7] = (short)(1 + this.scene.nextRandom(2));
					}
				}
				break;
			case 1:
			case 9:
			default:
				break;
			// Modes above 1 bounce. Modes 0 and 1 wait here to catch the scene's toy.
			case 2:
				if (this.getMode() > 1)
				{
					this.updateFall(mode);
				}
				else if (this.scene.flagWords[0] % 2 == 0)
				{
					this.state[6]++;
					if (this.state[6] > this.frames[this.state[7]].length - 1)
					{
						this.state[6] = 0;
					}

					// The catch succeeds only when the target is within 20 pixels of its ground
					// line and moving slower than 5 per tick. The catch animation is picked by the
					// target's mode, and toy is cleared so it is caught once.
					if (Math.abs(this.scene.toy.data[3] - this.scene.toy.data[1]) < 20 && Math.abs(this.scene.toy.data[5]) < 5)
					{
						if (this.scene.toy.getMode() == 2)
						{
							this.changeState(56, 13);
						}
						else if (this.scene.toy.getMode() == 3)
						{
							this.changeState(55, 13);
						}
						else if (this.scene.toy.getMode() == 4)
						{
							this.changeState(57, 13);
						}
						else if (this.scene.toy.getMode() == 5)
						{
							this.changeState(58, 13);
						}

						// Countdown for state 13, which returns to state 0 once it goes below
						// zero.
						this.state[4] = 30;
						this.scene.toy = null;
					}
					else
					{
						// Row 54 is shown while the catch test fails.
						this.state[7] = 54;
					}
				}
				break;
			case 3:
				if (this.getMode() == 1)
				{
					// Moves the point by the velocity in data[5], data[6] and keeps the camera on
					// it.
					this.data[3] += this.data[5];
					this.data[4] += this.data[6];
					this.scene.scrollCamera(this.data[3], this.data[4], false, true);
					short[] bounds = new short[4];
					// Builds a box from the half sizes in flags. A half width of 8 at x 50 gives
					// 42 to 58.
					bounds[0] = (short)(this.data[3] - (this.flags >> 16 & 255));
					bounds[2] = (short)(this.data[3] + (this.flags >> 16 & 255));
					bounds[1] = (short)(this.data[4] - (this.flags >> 24 & 255));
					bounds[3] = (short)(this.data[4] + (this.flags >> 24 & 255));
					// On contact the point returns home, the scene handles the tile cell, and the
					// actor goes idle.
					if (GameCanvas.intersects(this.touchArea, bounds))
					{
						this.data[3] = this.data[0];
						this.data[4] = this.data[1];
						this.scene.onTileTouched(this.state[0], this.state[1]);
						this.changeState(0, 0);
					}
				}
				break;
			case 4:
				if (this.state[4] > 0)
				{
					this.state[4]--;
					if (this.scene.stats[6] < 30)
					{
						// When stats[6] is below 30, the frame delay doubles, which halves the
						// animation rate.
						frameDelay *= 2;
					}

					if (this.scene.flagWords[0] % frameDelay == 0)
					{
						// Phases up to 1 alternate two frames from data[6]. With delay 3, tick 12
						// gives data[6] and tick 15 gives data[6] + 1. Other phases cycle the
						// whole row.
						if (this.getPhase() <= 1)
						{
							this.state[6] = (byte)(this.data[6] + this.scene.flagWords[0] / frameDelay % 2);
						}
						else
						{
							this.state[6] = (byte)(this.scene.flagWords[0] / frameDelay % this.frames[this.state[7]].length);
						}
					}
				}
				else
				{
					if (this.getPhase() == 0)
					{
						this.changeState(this.state[9], 0);
					}
					else if (this.getPhase() == 2)
					{
						// When the countdown ends in phase 2, the actor applies the scene changes
						// and a random count bounded by string 21, then goes idle in phase 0.
						this.scene.addTime(5);
						this.scene.reduceStrength(5);
						this.scene.reduceEnergy(5);
						this.scene.incrementCounter(this.scene.host.nextRandom(Integer.parseInt(this.scene.host.getString(21, -1))));
						this.state[5] = 0;
						this.changeState(this.state[9], 0);
					}
					else
					{
						// Phase -1 with data[6] at the last frame makes the branch above alternate
						// between the last frame and one past it, which draw clamps to the last
						// frame. Each 20-tick expiry lands here again until setPhase changes the
						// phase.
						this.state[5] = -1;
						this.state[4] = 20;
						this.data[6] = (short)(this.frames[this.state[7]].length - 1);
					}
				}
				break;
			case 5:
				// Once the count from changeState reaches zero, the scene's endDay is called
				// instead of animating.
				--this.state[4];
				if (this.state[4] <= 0)
				{
					this.scene.endDay();
				}
				else if (this.scene.flagWords[0] % 2 == 0)
				{
					this.state[6]++;
					if (this.state[6] > this.frames[this.state[7]].length - 1)
					{
						this.state[6] = 0;
					}
				}
				break;
			case 6:
				if (this.scene.flagWords[0] % 2 == 0)
				{
					if (this.state[3] >= 0)
					{
						// On even ticks the effect runs through row 39. With length 6, frame 3
						// copies state[2] into state[6], and after frame 5 a 10-count wait starts
						// that reaches state 0 after 11 more even ticks.
						this.state[3]++;
						if (this.state[3] > this.frames[39].length - 1)
						{
							this.state[3] = -1;
							this.state[4] = 10;
						}
						else if (this.state[3] == this.frames[39].length / 2)
						{
							this.state[6] = this.state[2];
						}
					}
					else
					{
						this.state[4]--;
						if (this.state[4] < 0)
						{
							this.state[4] = 0;
							this.changeState(0, 0);
						}
					}
				}
				break;
			case 7:
				// Turns one direction per tick, wrapping after 7. From 6 toward 1 it passes 7 and
				// 0 and walks on the third tick.
				this.state[9]++;
				if (this.state[9] > DIRECTIONS.length - 1)
				{
					this.state[9] = 0;
				}

				if (this.state[9] == this.data[5])
				{
					this.changeState(this.state[9], 8);
				}
				else
				{
					this.changeState(this.state[9], 7);
				}
				break;
			case 8:
				// Steps once every data[7] ticks, so data[7] must be non-zero here.
				if (this.scene.flagWords[0] % this.data[7] == 0)
				{
					this.state[6]++;

					if (this.state[6] > this.frames[this.state[7]].length - 1)
					{
						this.state[6] = 0;
					}

					this.data[0] += DIRECTIONS[this.state[9]][0] * speed;
					this.data[1] += DIRECTIONS[this.state[9]][1] * speed;
					// Being within 10 of the target on either axis triggers a new heading, which
					// can still be a direction along the other axis.
					if (Math.abs(this.data[0] - this.data[3]) < 10 || Math.abs(this.data[1] - this.data[4]) < 10)
					{
						this.data[5] = (short)this.computeDirection();
						if (this.data[5] < 0)
						{
							// Rests for 20 ticks. A phase above 0 uses row 8. Otherwise stats[6]
							// below 50 uses 16 + row/2, so row 3 gives 17, and anything else gives
							// row + 8, so 11.
							this.changeState(this.state[9], 4);
							this.state[6] = (byte)(1 + this.data[6] * 2);
							if (this.getPhase() > 0)
							{
								this.state[7] = (byte)DIRECTIONS.length;
							}
							else if (this.scene.stats[6] < 50)
							{
								this.state[7] = (byte)(2 * DIRECTIONS.length + this.state[7] / 2);
							}
							else
							{
								this.state[7] = (byte)(this.state[7] + DIRECTIONS.length);
							}

							this.state[4] = 20;
						}
						else
						{
							// Direction indices double as animation rows 0 to 7, so the walk
							// animation matches the heading.
							this.state[9] = this.state[7] = (byte)this.data[5];
						}
					}
				}
				break;
			case 10:
			case 11:
				// States 10 and 11 get a 20-tick count from changeState, then return to idle.
				--this.state[4];
				if (this.state[4] <= 0)
				{
					this.changeState(0, 0);
				}

				if (this.scene.flagWords[0] % 2 == 0)
				{
					this.state[6]++;
					if (this.state[6] > this.frames[this.state[7]].length - 1)
					{
						this.state[6] = 0;
					}
				}
				break;
			case 12:
				// Walks every tick with no divisor and a tolerance of 5. On arrival, or when the
				// heading is already negative, it switches to the catch wait of state 2 with row
				// 40.
				if (this.data[5] >= 0)
				{
					this.state[6]++;
					if (this.state[6] > this.frames[this.state[7]].length - 1)
					{
						this.state[6] = 0;
					}

					this.data[0] += DIRECTIONS[this.state[9]][0] * speed;
					this.data[1] += DIRECTIONS[this.state[9]][1] * speed;
					if (Math.abs(this.data[0] - this.data[3]) < 5 || Math.abs(this.data[1] - this.data[4]) < 5)
					{
						this.data[5] = (short)this.computeDirection();
						if (this.data[5] < 0)
						{
							this.changeState(40, 2);
						}
						else
						{
							this.state[9] = this.state[7] = (byte)this.data[5];
						}
					}
				}
				else
				{
					this.changeState(40, 2);
				}
				break;
			case 13:
				// Runs out the 30-tick count set by a catch.
				this.state[4]--;
				if (this.state[4] < 0)
				{
					this.changeState(0, 0);
				}
				else if (this.scene.flagWords[0] % 2 == 0)
				{
					this.state[6]++;
					if (this.state[6] > this.frames[this.state[7]].length - 1)
					{
						this.state[6] = 0;
					}
				}
		}

		// Only states 0 to 2 pass arg on to onEvent.
		if (this.state[10] < 3)
		{
			this.onEvent(arg, false);
		}

		return false;
	}

	final void save(DataOutputStream out) throws Exception
	{
		// The order must match load: data first, then state.
		this.scene.host.writeArray(out, this.data, 2);
		out.write(this.state);
	}

	final void changeState(int animation, int newState)
	{
		// Mode 1 skips the per-state setup. Without frames, state[7] = -1 hides it in draw and
		// checkVisible.
		if (this.getMode() == 1)
		{
			this.state[9] = (byte)animation;
			this.state[10] = (byte)newState;
			if (this.frames == null)
			{
				this.state[7] = -1;
			}
			else
			{
				this.state[6] = 0;
				this.state[7] = (byte)animation;
			}
		}
		else
		{
			// Other modes record the state, restart the frame, use the animation argument as the
			// row, then do per-state setup.
			this.state[10] = (byte)newState;
			this.state[9] = (byte)animation;
			this.state[6] = 0;
			this.state[7] = (byte)animation;
			switch (newState)
			{
				case 0:
				case 7:
				case 8:
					// State fields are set before this check, so the nested changeState(0, 5)
					// overwrites them. State 5 does not reach this case again, so the recursion
					// stops after one level.
					if (this.scene.stats[2] >= this.scene.stats[4])
					{
						this.changeState(0, 5);
						this.scene.menu = null;
						this.scene.popup = null;
						this.scene.clearOverlay();
						this.scene.hidePopup();
					}
					break;
				case 4:
					// Sets the rest countdown read by act's state 4.
					this.state[4] = 20;
					break;
				case 5:
					// State 5 shows row 51 and counts 20 ticks before endDay.
					this.state[7] = 51;
					this.state[4] = 20;
					break;
				case 6:
					// Starts the effect at frame 0 of row 39 through state[3].
					this.state[7] = 37;
					this.state[6] = 0;
					this.state[3] = 0;
					break;
				case 10:
					this.state[7] = 29;
					this.state[4] = 20;
					break;
				case 11:
					this.state[7] = 32;
					this.state[4] = 20;
			}
		}
	}

	final void init(int x, int y, int[][] animFrames, int flags, int type, byte[] initParams)
	{
		// The byte casts keep only values from -128 to 127. Larger cells wrap.
		this.state[0] = (byte)x;
		this.state[2] = (byte)x;
		this.state[1] = (byte)y;
		this.state[3] = (byte)y;
		this.visible = false;
		// Fills data with the screen position for this cell. data[2] is zeroed afterwards.
		this.scene.computeScreenPos(this.state[2], this.state[3], this.data);
		this.state[8] = (byte)type;
		// Stays hidden until a state change picks a row.
		this.state[7] = -1;
		// Without frames, flags and frames keep their earlier values, and the actor is tested by
		// cell in checkVisible.
		if (animFrames != null)
		{
			this.flags = flags;
			this.frames = animFrames;
			this.state[11] = 2;
		}

		this.data[2] = 0;
	}

	final void setPhase(int phase)
	{
		this.state[5] = (byte)phase;
		// Each positive statValues entry is added to combo once, then cleared. With entry 7 and
		// combo 10, combo becomes 17, and a repeat adds nothing.
		if (phase >= 0 && phase < this.scene.statValues.length && this.scene.statValues[phase] > 0)
		{
			this.scene.combo += this.scene.statValues[phase];
			this.scene.statValues[phase] = 0;
		}

		switch (phase)
		{
			case 1:
				// Phase 1 walks to the fixed point (66, 135), or idles if already within 5 of it.
				// The rest pose offset is 3 and the step divisor is 2.
				this.data[3] = 66;
				this.data[4] = 135;
				this.data[5] = (short)this.computeDirection();
				if (this.data[5] < 0)
				{
					this.changeState(this.state[9], 0);
				}
				else
				{
					this.changeState(this.data[5], 8);
				}

				this.state[4] = 20;
				this.data[6] = 3;
				this.data[7] = 2;
				break;
			// Phases 2 and 3 keep the current state. The reward in act's state 4 fires for phase 2
			// when a rest ends.
			case 2:
				break;
			case 3:
				break;
			// Phases 4 to 24 rest in state 4 with their own row, which overrides the one
			// changeState set. Because these phases are neither 0 nor 2, the rest ends in the hold
			// branch of act. Other phase values only update combo.
			case 4:
				this.changeState(this.state[9], 4);
				this.state[7] = 34;
				break;
			case 5:
				this.changeState(this.state[9], 4);
				this.state[7] = 28;
				break;
			case 6:
				this.changeState(this.state[9], 4);
				this.state[7] = 36;
				break;
			case 7:
				this.changeState(this.state[9], 4);
				this.state[7] = 35;
				break;
			case 8:
				this.changeState(this.state[9], 4);
				this.state[7] = 40;
				break;
			case 9:
				this.changeState(this.state[9], 4);
				this.state[7] = 38;
				break;
			case 10:
				this.changeState(this.state[9], 4);
				this.state[7] = 31;
				break;
			case 11:
				this.changeState(this.state[9], 4);
				this.state[7] = 42;
				break;
			case 12:
				this.changeState(this.state[9], 4);
				this.state[7] = 44;
				break;
			case 13:
				this.changeState(this.state[9], 4);
				this.state[7] = 30;
				break;
			case 14:
				this.changeState(this.state[9], 4);
				this.state[7] = 43;
				break;
			case 15:
				this.changeState(this.state[9], 4);
				this.state[7] = 46;
				break;
			case 16:
				this.changeState(this.state[9], 4);
				this.state[7] = 48;
				break;
			case 17:
				this.changeState(this.state[9], 4);
				this.state[7] = 35;
				break;
			case 18:
				this.changeState(this.state[9], 4);
				this.state[7] = 49;
				break;
			case 19:
				this.changeState(this.state[9], 4);
				this.state[7] = 45;
				break;
			case 20:
				this.changeState(this.state[9], 4);
				this.state[7] = 47;
				break;
			case 21:
				this.changeState(this.state[9], 4);
				this.state[7] = 56;
				break;
			case 22:
				this.changeState(this.state[9], 4);
				this.state[7] = 41;
				break;
			case 23:
				this.changeState(this.state[9], 4);
				this.state[7] = 33;
				break;
			case 24:
				this.changeState(this.state[9], 4);
				this.state[7] = 50;
		}
	}
}
