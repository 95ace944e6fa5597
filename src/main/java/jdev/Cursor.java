/*
 * Moves a selection cursor between occupied cells of the scene's layer 1 and reports each cell it
 * selects. onEvent turns a key code into either a select action or a direction for moveCursor.
 * moveCursor searches the grid, scrolls the camera, rebuilds touchArea from the found cell's
 * sprite bounds and then calls showLabel. showLabel pops up the cell's place name, masked while
 * its achievement is unset, and moves the popup off the cursor rectangle; paint outlines touchArea
 * only while state[10] is 0.
 */
package jdev;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Cursor extends Enemy {
	public Cursor(GameScene scene) {
		super(scene, 0, 0);
	}
	
	final boolean canMove(int a, int b, boolean c) {
		return true;
	}

	/**
	 * Type 0 is a call with no key: in autoMode it calls changeState(state[9], 0) whenever
	 * state[10] is nonzero. Any other type is a key code and is ignored while state[10] is 4;
	 * unlisted codes leave direction at -1, so nothing moves.
	 */
	final void onEvent(int type, boolean autoMode) {
		if (type == 0) {
			if (autoMode) {
				if (state[10] != 0) { 
					changeState(state[9], 0);
				}
			}
		} else if (state[10] != 4) {
			int direction = -1;		        
			switch (type) {
			case -6:
			case -5:
			case Canvas.KEY_NUM5:
				changeState(1, 3);
				// On select, data[5] and data[6] receive the cursor centre minus the point in
				// data[3] and data[4], each passed through roundDigits with 1.
				data[5] = (short)GameScene.roundDigits(data[0] - data[3], 1);
				data[6] = (short)GameScene.roundDigits(data[1] - data[4], 1);
				break;
			// In moveCursor, direction 0 searches down, 2 up, 1 right and 3 left.
			case -2:
				direction = 0;
				break;
			case -1:
				direction = 2;
				break;
			case -3:
				direction = 3;
				break;
			case -4:
				direction = 1;
				break;
			}
			if (direction >= 0) {
				moveCursor(direction);
			}
		}
		if (getMode() == 1) {
			scene.host.resetKeys();
		}
	}
	
	final void paint(Graphics g) {
		if (frames == null) return;
		switch (state[10]) {
		case 0:
			g.setColor(0xFF7DB0);
			// touchArea holds left, top, right and bottom, so {10, 20, 40, 50} draws a 30 by 30
			// rectangle, shifted by cameraBounds[6] and [7].
			g.drawRect(scene.cameraBounds[6] + touchArea[0], scene.cameraBounds[7] + touchArea[1], touchArea[2] - touchArea[0], touchArea[3] - touchArea[1]);
			break;
		default:			
			break;
		}
	}
	
	final void showLabel() {
		// Cell values are 1-based, so object - 1 indexes tileTypes[0]; moveCursor only lands on
		// cells whose value is above zero.
		int object = scene.getLayerValue(state[0], state[1],1);
		int timing = scene.host.timings[scene.tileTypes[0][object - 1]];
		// Bits 4 to 9 of the timing word pick the label entry: a timing of 0x125 gives (0x125 >>
		// 4) & 63 = 18.
		int placeIndex = ((timing >> 4) & 63);
		String[] label = new String[1];
		Vector places = new Vector();
		scene.host.loadTextBlock(14, places);
		scene.host.transferValue(places, placeIndex, 0, 0, label, false);
		// A place whose achievement is still 0 shows getString(4, 3) repeated once per character
		// of its real label.
		if (scene.achievements[placeIndex] == 0) {
			int length = label[0].length();
			label[0] = "";
			for (int i = 0; i < length; i++) {
				label[0] += scene.host.getString(4, 3);
			}
		}
		scene.showPopup(label[0], 3, 0);
		short[] box = new short[4];
		for (int k = 0; k < this.touchArea.length; k++) {
			box[k] = this.touchArea[k];
		}
		// A popup that covers the cursor is moved to the opposite screen edge, 3 pixels in and 20
		// tall: with screenHeight 320, a popup whose top is at 200 goes to 3..23, and one whose
		// top is at 100 goes to 297..317.
		if (GameCanvas.intersects(scene.popup, box)) {
			if (scene.popup[1] > (GameCanvas.screenHeight / 2)) {
				scene.popup[1] = 3;
				scene.popup[3] = (short) (scene.popup[1] + 20);
			} else {
				scene.popup[1] = (short) (GameCanvas.screenHeight - 3 - 20);
				scene.popup[3] = (short) (GameCanvas.screenHeight - 3);
			}
		}
	}
	
	/**
	 * Searches in two passes, bounded by cameraBounds[10] columns and cameraBounds[11] rows. The
	 * first pass walks straight along the current row or column. If it finds nothing, the second
	 * pass scans each further line in turn, takes the occupied cell nearest the starting column or
	 * row, and stops at the first line that has one. A strict comparison keeps the lower index on
	 * ties: moving down from (3, 2) with column 3 empty, a row holding cells at columns 1 and 6
	 * gives column 1.
	 */
	final void moveCursor(int direction) {
		byte x0, y0;
		x0 = state[0];
		y0 = state[1];
		boolean flag = false;
		int i;
		short[] v = new short[2];
		int val = 0;
		switch (direction) {
		case 0:
			while (!flag && y0 <= scene.cameraBounds[11] - 1) {
				y0++;
				val = scene.getLayerValue(x0, y0, 1);
				if (val > 0) {
					flag = true;
					break;
				}
			}
			if (!flag) {
			    y0 = state[1];
			}
			while (!flag && y0 <= scene.cameraBounds[11] - 1) {
				y0++;
				int nearest = scene.cameraBounds[10] + 1;
				for (i = 0; i < scene.cameraBounds[10]; i++) {
					int found = scene.getLayerValue(i, y0, 1);
					if (found > 0) {
						int dist = Math.abs(i - state[0]);
						if (dist < nearest) {
							flag = true;
							nearest = dist;
							x0 = (byte) i;
							val = found;
						}
					}
				}
			}
			break;
		case 2:
			while (!flag && y0 >= 0) {
				y0--;
				val = scene.getLayerValue(x0, y0, 1);
				if (val > 0) {
					flag = true;
					break;
				}
			}
			if (!flag) {
			    y0 = state[1];
			}
			while (!flag && y0 >= 0) {
				y0--;
				int nearest = scene.cameraBounds[10] + 1;
				for (i = 0; i < scene.cameraBounds[10]; i++) {
					int found = scene.getLayerValue(i, y0, 1);
					if (found > 0) {
						int dist = Math.abs(i - state[0]);
						if (dist < nearest) {
							flag = true;
							nearest = dist;
							x0 = (byte) i;
							val = found;
						}
					}
				}
			}
			break;
		case 1:
			while (!flag && x0 <= scene.cameraBounds[10] - 1) {
				x0++;
				val = scene.getLayerValue(x0, y0, 1);
				if (val > 0) {
					flag = true;
					break;
				}
			}
			if (!flag) {
			    x0 = state[0];
			}
			while (!flag && x0 <= scene.cameraBounds[10] - 1) {
				x0++;
				int nearest = scene.cameraBounds[11] + 1;
				for (i = 0; i < scene.cameraBounds[11]; i++) {
					int found = scene.getLayerValue(x0, i, 1);
					if (found > 0) {
						int dist = Math.abs(i - state[1]);
						if (dist < nearest) {
							flag = true;
							nearest = dist;
							y0 = (byte) i;
							val = found;
						}
					}
				}
			}
			break;
		case 3:
			while (!flag && x0 >= 0) {
				x0--;
				val = scene.getLayerValue(x0, y0, 1);
				if (val > 0) {
					flag = true;
					break;
				}
			}
			if (!flag) {
			    x0 = state[0];
			}
			while (!flag && x0 >= 0) {
				x0--;
				int nearest = scene.cameraBounds[11] + 1;
				for (i = 0; i < scene.cameraBounds[11]; i++) {
					int found = scene.getLayerValue(x0, i, 1);
					if (found > 0) {
						int dist = Math.abs(i - state[1]);
						if (dist < nearest) {
							flag = true;
							nearest = dist;
							y0 = (byte) i;
							val = found;
						}
					}
				}
			}
		}

		// The cursor moves only when a cell was found. The camera, touchArea and centre (data[0],
		// data[1]) are then rebuilt from that cell's tile animation.
		if (flag) {
			state[0] = x0;
			state[1] = y0;
			scene.scrollCamera(x0, y0, true, true);
			// The found cell's tile type selects the animation whose first frame, placed at the
			// cell's screen position in v, sets the new touchArea.
			byte t = scene.tileTypes[0][val - 1];
			scene.computeScreenPos(x0, y0, v);
			scene.host.computeSpriteBounds(v[0], v[1], scene.host.animations[t][0][0], this.touchArea, -1);
			data[0] = (short) ((touchArea[0] + touchArea[2]) / 2);
			data[1] = (short) ((touchArea[1] + touchArea[3]) / 2);
			// showLabel runs last because its overlap test reads the touchArea rebuilt above.
			showLabel();
		}
	}
}
