package jdev;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// A popup panel drawn over the game scene. The panel's kind decides its layout,
// its list contents and how it reacts to keys.
public final class CardScene {
	// kind 0 = info card panel, closed by the soft keys or fire
	// kind 1 = list of four cards drawn at random from the given strings
	// kind 2 = background and its frame only
	// kind 3 = list of every item with a cost and a non-zero count
	byte kind;
	boolean finished = false;
	Vector images;
	MenuList menu;
	boolean started;
	byte tick;
	GameScene host;
	short[][] rects;
	short[] anchor;
	Vector sprites;
	byte imageIndex = -1; // which background frame to draw; -1 = none

	public CardScene(int kind, GameScene host, String[] names) {
		this.kind = (byte) kind;
		this.host = host;
		init(names);
	}

	// Free frame data and menu.
	final void release() {
		if (sprites != null) {
			// Frame data loaded by init and setStage is handed back to the host here.
			host.host.releaseFrameData(sprites);
		}
		if (images != null) {
			host.host.releaseFrameData(images);
		}
		menu = null;
	}

	// Randomly picks 4 entries from names. Chosen entries are nulled out
	// so they can't be drawn twice.
	final boolean pickCards(String[] names) {
		String[] cards = new String[4];  // the 4 cards drawn
		menu = new MenuList(cards, host, (byte) 1);

		for (int k = 0; k < cards.length; k++) {
			int idx;
			// Loops until it hits an unused entry, so names must hold at least four non-null
			// entries or this never ends. The caller's array is changed: picked entries stay null
			// afterwards.
			while (names[idx = host.nextRandom(names.length)] == null) {
				// retry until we find a card that hasn't been taken yet
			}
			cards[k] = names[idx];
			names[idx] = null;  // mark as used
			// The entry is a comma separated label followed by four numbers,
			// which are handed to MenuList.packItem.
			String[] parts = this.host.host.splitByChar(cards[k], ',');
			// An entry with fewer than five comma parts throws ArrayIndexOutOfBoundsException, and
			// a non-numeric number throws NumberFormatException.
			menu.setLabel(k, parts[0]);
			menu.packItem(k, Integer.parseInt(parts[1]), Integer.parseInt(parts[2]),
					Integer.parseInt(parts[3]), Integer.parseInt(parts[4]));
		}
		menu.layout();
		return true;
	}

	final void onKey(int key) {
		switch (kind) {
		case 0:
			switch (key) {
			case -7:  // RIGHT_SOFT
			case -6:  // LEFT_SOFT
			case -5:  // FIRE
				finished = true;
				return;
			}
		}
	}

	// Runs the panel until it is finished.
	final void runLoop() {
		// Kind 0 closes only through onKey setting finished, since update has no case for it.
		while (!finished) {
			if (this.update(this.host.host.pollKey())) {
				finished = true;
			}
			// About 50 ms per pass, so the animated background changes frame every second pass.
			this.host.host.sleep(50);
			this.host.host.repaintNow();
		}

		this.host.hidePopup();
		this.host.clearOverlay();
	}

	final void paint(Graphics g) {
		switch (kind) {
		case 0:
			// Shows the name, the breed and three stat rows.
			host.paintOverlay(g);
			for (int ri = 0; ri < rects.length; ri++) {
				g.setColor(0xFFFFFF);
				g.fillRoundRect(rects[ri][0], rects[ri][1], rects[ri][2] - rects[ri][0], rects[ri][3] - rects[ri][1], 10, 10);
				g.setColor(0x959595);
				g.drawRoundRect(rects[ri][0], rects[ri][1], rects[ri][2] - rects[ri][0], rects[ri][3] - rects[ri][1], 10, 10);
			}
			g.setFont(this.host.host.largeFont);
			g.setColor(0xF39CBF);
			// Drawn twice, one pixel apart, to thicken the text.
			g.drawString("名 片", rects[0][0] + (rects[0][2] - rects[0][0]) / 2, rects[0][1] + (rects[0][3] - rects[0][1]) / 2 - 8, Graphics.HCENTER | Graphics.TOP);
			g.drawString("名 片", rects[0][0] + (rects[0][2] - rects[0][0]) / 2 + 1, rects[0][1] + (rects[0][3] - rects[0][1]) / 2 - 8, Graphics.HCENTER | Graphics.TOP);
			g.setFont(this.host.host.smallFont);
			g.setColor(0x000000);
			g.drawString("名 字", rects[2][0] + 12, rects[2][1] + 3, Graphics.LEFT | Graphics.TOP);
			g.drawString(this.host.dogName, rects[2][2] - this.host.host.smallFont.stringWidth(this.host.dogName) - 3, rects[2][1] + (rects[2][3] - rects[2][1]) / 2 + 3, Graphics.LEFT | Graphics.TOP);
			g.drawString("品 种", rects[3][0] + 12, rects[3][1] + 3, Graphics.LEFT | Graphics.TOP);
			g.drawString("斗 牛 犬", rects[3][2] - this.host.host.smallFont.stringWidth("斗 牛 犬") - 3, rects[3][1] + (rects[3][3] - rects[3][1]) / 2 + 3, Graphics.LEFT | Graphics.TOP);
			g.drawString("亲 密 度：", rects[4][0] + 12, rects[4][1] + (rects[4][3] - rects[4][1]) / 2 - 6, Graphics.LEFT | Graphics.TOP);
			g.drawString("疲 劳 值：", rects[5][0] + 12, rects[5][1] + (rects[5][3] - rects[5][1]) / 2 - 6, Graphics.LEFT | Graphics.TOP);
			g.drawString("时 钟 值：", rects[6][0] + 12, rects[6][1] + (rects[6][3] - rects[6][1]) / 2 - 6, Graphics.LEFT | Graphics.TOP);
			for (int spi = 7; spi <= 13; spi++) {
				host.host.drawVectorFrame(g, this.images, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0, spi);
			}
			int intimacyLabelX = rects[4][0] + 12 + this.host.host.smallFont.stringWidth("亲 密 度：");
			int drawnX = intimacyLabelX + 10;
			// Intimacy icon.
			this.host.host.drawVectorFrame(g, this.host.itemFrames, drawnX, (rects[4][3] + rects[4][1]) / 2, 45, -1);
			drawnX += 20;
			// Current intimacy value.
			this.host.host.drawNumber(g, drawnX, (rects[4][3] + rects[4][1]) / 2 - 3, String.valueOf(this.host.stats[1]), 1, this.host.panelDigits, 6);
			drawnX = intimacyLabelX;
			// One full fatigue icon per 10 points.
			for (int fi = 0; fi < this.host.stats[2] / 10; fi++) {
				this.host.host.drawVectorFrame(g, this.host.itemFrames, drawnX + 4, (rects[5][3] + rects[5][1]) / 2, 42, -1);
				drawnX += 6;
			}
			// Partial fatigue icon if fatigue % 10 != 0.
			if (this.host.stats[2] % 10 != 0) {
				this.host.host.drawVectorFrame(g, this.host.itemFrames, drawnX + 4, (rects[5][3] + rects[5][1]) / 2, 43, -1);
			}
			// One clock icon per 15 points.
			drawnX = intimacyLabelX + 2;
			// The remainder is not drawn: a clock value of 40 gives two icons 16 px apart.
			for (int ti = 0; ti < this.host.stats[3] / 15; ti++) {
				this.host.host.drawVectorFrame(g, this.host.itemFrames, drawnX + 4, (rects[6][3] + rects[6][1]) / 2, 44, -1);
				drawnX += 16;
			}
			this.host.host.drawNumber(g, this.anchor[2] - 7, this.anchor[1] + 3, String.valueOf(this.host.stats[0]), 0, this.host.panelDigits, 6);
			break;

		case 1:
			// Shows the list with the selected entry's cost and count, and the gold.
			this.paintBackground(g);
			this.host.paintPopup(g);
			this.host.host.drawVectorFrame(g, this.images, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 1, -1);
			if (this.menu != null) {
				this.menu.paint(g);
			}

			int price = this.host.host.transferValue(this.host.costTable, this.menu.getImageId(this.menu.selected), 3, 0, null, false);
			this.host.host.drawNumber(g, this.rects[1][2] - 7, this.rects[1][1] + 3, String.valueOf(price), 0, this.host.panelDigits, 6);
			this.host.host.drawNumber(g, this.rects[2][2] - 7, this.rects[2][1] + 3, String.valueOf(this.host.flagCounts[this.menu.getImageId(this.menu.selected)]), 0, this.host.panelDigits, 6);
			// Current gold.
			this.host.host.drawNumber(g, this.rects[0][2] - 7, this.rects[0][1] + 3, String.valueOf(this.host.stats[0]), 0, this.host.panelDigits, 6);
			break;

		case 2:
			this.paintBackground(g);
			break;

		case 3:
			// Like kind 1, but with a title box and the shown cost divided by 4.
			host.paintOverlay(g);
			g.setFont(host.host.largeFont);
			// Title box at the top, sized to the title's length
			String title = host.host.getString(5, 0);
			int totalLen = title.length();
			// Allows 16 px per character plus 10 px padding on each side, matching the text drawn
			// at x = 13; four characters give 84 px.
			int boxWidth = totalLen * 16 + 20;
			g.setColor(0xFFFFFF);
			g.fillRoundRect(3, 3, boxWidth, 26, 15, 15);
			g.setColor(0x959595);
			g.drawRoundRect(3, 3, boxWidth, 26, 15, 15);
			g.setColor(0xF39CBF);
			// Drawn twice, one pixel apart, to thicken the text.
			g.drawString(title, 3 + 10, 8, Graphics.LEFT | Graphics.TOP);
			g.drawString(title, 3 + 11, 8, Graphics.LEFT | Graphics.TOP);
			g.setFont(host.host.smallFont);

			host.host.drawVectorFrame(g, this.images, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 2, -1);
			if (this.menu != null) {
				this.menu.paint(g);
			}
			// An empty list has no selected entry, so cost and count are drawn only when there are
			// items. Kind 1 always has four.
			if (this.menu.itemCount() > 0) {
				// Cost and count of the selected entry.
				int refund = host.host.transferValue(host.costTable, menu.getImageId(menu.selected), 3, 0, null, false);
				// Integer division: a cost of 30 shows as 7.
				refund /= 4;
				host.host.drawNumber(g, rects[1][2] - 7, rects[1][1] + 3, String.valueOf(refund), 0, host.panelDigits, 6);
				host.host.drawNumber(g, rects[2][2] - 7, rects[2][1] + 3, String.valueOf(host.flagCounts[menu.getImageId(menu.selected)]), 0, host.panelDigits, 6);
			}
			// Current gold.
			host.host.drawNumber(g, rects[0][2] - 7, rects[0][1] + 3, String.valueOf(host.stats[0]), 0, host.panelDigits, 6);
			break;
		}
	}

	// Draws the big arc + ellipse background, then stamps a specific frame from sprites.
	final void paintBackground(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		// Big white arc at the top of the screen.
		int baseline = GameCanvas.screenHeight;
		g.setColor(0xFFFFFF);
		// A 40-degree wedge of a circle of radius screenHeight centred 40 px above the screen,
		// from -110 to -70 degrees, so it points straight down and ends at y = screenHeight - 40.
		g.fillArc(GameCanvas.screenWidth / 2 - baseline, 0 - baseline - 40, 2 * baseline, 2 * baseline, -110, 40);

		// Outlined white ellipse below it.
		int ovalTop = baseline * 47 / 50;
		int ovalH = baseline * 17 / 50;
		g.setColor(0xFFFFFF);
		// Ellipse centred at y = ovalTop - 40 with half height baseline - ovalTop, so its bottom
		// edge is also at baseline - 40. With a 320 px screen: ovalTop 300, ovalH 108, a 216x40
		// ellipse spanning y 240..280.
		g.fillArc(GameCanvas.screenWidth / 2 - ovalH, -40 + ovalTop - (baseline - ovalTop), ovalH * 2, 2 * (baseline - ovalTop), 0, 360);
		g.setColor(0x000000);
		g.setStrokeStyle(Graphics.DOTTED);
		g.drawArc(GameCanvas.screenWidth / 2 - ovalH, -40 + ovalTop - (baseline - ovalTop), ovalH * 2, 2 * (baseline - ovalTop), 0, 360);
		g.setStrokeStyle(Graphics.SOLID);

		if (this.imageIndex >= 0) {
			if (this.imageIndex != 8) {
				// Normal frame — just stamp frame[imageIndex] directly at center.
				this.host.host.drawVectorFrame(g, this.sprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.imageIndex, -1);
			} else {
				// Timed animation: cycle through the frames, one every two ticks.
				this.host.host.drawVectorFrame(g, this.sprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, tick / 2 % GameCanvas.getFrameCount(this.sprites), -1);
			}
		}
	}

	// Builds the list from every entry that has a cost and a non-zero count.
	final void buildList() {
		// Entry ids are collected first so the MenuList can be sized to the exact count.
		Vector itemIds = new Vector();  // entry IDs shown in the list

		for (int itemId = 0; itemId < this.host.flagCounts.length; itemId++) {
			// Cost is looked up with param 3; an entry is listed only if it costs more than zero
			// and its count is above zero.
			if (this.host.host.transferValue(this.host.costTable, itemId, 3, 0, null, false) > 0 && this.host.flagCounts[itemId] > 0) {
				itemIds.addElement(new Integer(itemId));
			}
		}

		String[] label = new String[1];  // transferValue writes the name here
		menu = new MenuList(new String[itemIds.size()], this.host, (byte) 2);

		for (int slot = 0; slot < itemIds.size(); slot++) {
			int itemId = ((Integer) itemIds.elementAt(slot)).intValue();
			// transferValue with param=0 writes the menu label string
			this.host.host.transferValue(this.host.costTable, itemId, 0, 0, label, false);
			menu.setLabel(slot, label[0]);

			menu.packItem(slot, 13, 0, this.host.flagCounts[itemId], itemId);
		}
		menu.layout();
	}

	final void init(String[] names) {
		switch (kind) {
			case 0:
				// Info card panel.
				this.host.pickOverlay();

				images = new Vector();
				this.host.host.loadFrameSet(24, images, true);
				// rects[0] = title box, rects[2] = name row, rects[3] = breed row,
				// rects[4..6] = the three stat rows.
				rects = new short[7][4];
				// Each rectangle's bounds are taken from the loaded frame set.
				for (int ci = 0; ci < rects.length; ci++) {
					this.host.host.computeVectorBoundsAt(GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, images, 0, rects[ci], ci);
				}

				this.anchor = new short[4];
				// Index 7 of the same sub-set gives the anchor, whose right edge and top place the
				// gold value.
				this.host.host.computeVectorBoundsAt(GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, images, 0, anchor, 7);
				break;

			case 1:
				// Draws the four cards and sets up the 3 sub-rect positions.
				pickCards(names);
				images = new Vector();
				rects = new short[3][4];

				this.host.host.loadFrameSet(24, images, true);
				this.host.host.computeVectorBoundsAt(GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, images, 1, this.rects[0], 0);
				this.host.host.computeVectorBoundsAt(GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, images, 1, this.rects[1], 1);
				this.host.host.computeVectorBoundsAt(GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, images, 1, this.rects[2], 2);
			// Case 1 falls through here, which only reaches the break.
			case 2:
				break;

			case 3:
				// Item list panel.
				buildList();
				images = new Vector();

				this.host.host.loadFrameSet(24, images, true);
				this.host.pickOverlay();
				this.host.hidePopup();
				this.host.overlayDrawn = false;
				rects = new short[3][4];
				this.host.host.computeVectorBoundsAt(GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, images, 2, this.rects[0], 0);
				this.host.host.computeVectorBoundsAt(GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, images, 2, this.rects[1], 1);
				this.host.host.computeVectorBoundsAt(GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, images, 2, this.rects[2], 2);
				break;
		}
	}

	// Per-frame update. Returns true when the panel should close.
	final boolean update(int key) {
		boolean done = false;
		this.onKey(key);
		// tick is a byte; resetting after 100 keeps it below the 127 limit.
		this.tick++;
		if (this.tick > 100) {
			this.tick = 0;
		}

		switch (this.kind) {
			case 1:
				if (this.host.dirty) {
					// List input is ignored until host.dirty has been seen once; started then
					// stays true.
					this.started = true;  // enable input
					this.menu.showTip();
				}
				if (this.started && this.menu != null && this.menu.update(key)) {
					if (this.menu.confirmed) {
						this.host.buyItem(this.menu.getImageId(this.menu.selected));
					} else {
						// Leaving the list closes the panel unless introPlaying is set;
						// then it only closes once entries 24 and 31 are both owned.
						if (!this.host.introPlaying) {
							return true;
						}
						if (this.host.flagCounts[24] > 0 && this.host.flagCounts[31] > 0) {
							this.host.ended = false;
							return true;
						}
						// While the panel stays open, gold below 20 is topped up by 20, e.g. 5
						// becomes 25.
						if (this.host.stats[0] < 20) {
							this.host.addGold(20);
						}
						this.host.host.showMessage(this.host.host.getString(4, 20), null);
					}
				}
				this.host.updatePopup(key);
				break;

			case 2:
				this.host.updatePopup(key);
				if (this.finished) {
					done = true;
				}
				break;

			case 3:
				// Fire applies the selected entry; leaving the list closes the panel.
				if (this.menu != null && this.menu.update(key)) {
					if (!this.menu.confirmed) {
						return true;
					}
					this.host.sellItem(this.menu.getImageId(this.menu.selected));
					// An entry whose count drops to zero leaves the rebuilt list, and a new
					// MenuList replaces the old one.
					this.buildList();  // rebuild the list so flagCounts refresh
				}
				this.host.updatePopup(key);
				if (this.finished) {
					done = true;
				}
				break;
		}
		return done;
	}

	// Selects the background frame; index 8 animates through the whole set.
	final void setStage(int stage) {
		this.imageIndex = (byte) stage;
		this.sprites = new Vector();
		// Stages below 8 use frame set 29 and draw that frame; 8 and above use set 31, and only 8
		// animates. A stage above 127 wraps to a negative byte and draws nothing.
		if (stage < 8) {
			this.host.host.loadFrameSet(29, this.sprites, true);
		} else {
			this.host.host.loadFrameSet(31, this.sprites, true);
		}
	}
}
