/*
 * A popup menu for a game scene with four layouts: style 0 is a bottom bar, style 1 a short list
 * or grid, style 2 a scrolling item list with counts, and style 3 a fixed three-row list. Each
 * entry carries a label and one packed int holding type, quantity, cost and image id. layout()
 * must run first to size, place and filter the entries. Then update() is called each frame: it
 * slides the menu in, passes keys to handleKey() while idle, and slides it out after confirm or
 * cancel. When the close ends, update() returns to the parent, opens the selected child, or
 * reports that the flow is over.
 */
package jdev;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MenuList{

int height;
int lineHeight;
int textOffset;
int fontSize;
String[] labels;
GameScene owner ;
/**
 * Idle-update counter, reset to 0 once it passes 100; style 0 paints its icon with frame/4%2, so
 * the icon toggles every four idle updates.
 */
int frame;
MenuList[] kids;
MenuList parent;
/**
 * Inclusive window of entry indices; style 2 scrolls it over at most four rows, style 3 fixes it
 * at 0 to 2, and styles 0 and 1 span every entry.
 */
byte lastVisibleIndex;
byte firstVisibleIndex;
byte style;
int xpos,ypos;
/**
 * One packed int per entry (see packItem); its length must match labels, and style 2 layout
 * replaces both arrays together.
 */
int[] itemData;
/**
 * While opening or closing is set, update() runs the slide and handleKey() ignores all input.
 */
boolean opening;
boolean closing;
/**
 * Records whether closing came from a confirm key rather than cancel, which decides where update()
 * goes once the close ends.
 */
boolean confirmed;
boolean disabled;
/**
 * Set by style 0 layout when every entry was disabled for cost; it stops the skip-disabled repeat
 * in handleKey() and makes update() end the flow as soon as this menu opens as a child.
 */
boolean complete;
/**
 * Box width for styles 1 to 3, but the width of each entry column in style 0.
 */
int itemWidth;
int selected;
Font font;


/**
 * itemData starts all zero, so every entry is type 0 until packItem() runs; kids gets one slot per
 * label.
 */
public MenuList( String[]lbls,  GameScene scene,  byte style) {
	labels = null;
	kids = null;
	parent = null;
	firstVisibleIndex = lastVisibleIndex = 0;
	itemData = null;
	complete = false;
	disabled = false;
	itemWidth = height = selected = 0;
	lineHeight = 12;
	textOffset = 16;
	fontSize = 14;
	opening = closing = confirmed = false;
	labels = lbls;
	owner = scene;
	this.style = style;
	font = owner.host.smallFont;
	kids = new MenuList[labels.length];
	itemData = new int[labels.length];
	
}


/**
 * -1 moves to the previous entry and -2 to the next, with -3 and -4 folded onto them per style
 * below; -7 cancels, while -5, -6 and key 5 confirm.
 */
final void handleKey( int key) {
	if( opening || closing) {
		return;
	}
	// The key as pressed: a skipped disabled entry repeats it, not its grid rewrite below.
	int pressed = key;
	
	// Style 0 is a single row, so left and right act as previous and next; style 2 keeps keys
	// unchanged, so only -1 and -2 navigate it.
	switch( style) {
		case 0:
			if( key == -3) 
			{
				key = -1;
			}
			else if( key == -4) 
			{
				key = -2;
			}
			break;
		case 1:
			// Three-column grid: this extra 2 plus the 1 in the switch below moves a full row.
			// Example: 6 entries, selected 4, down gives 7, past index 5, so the wrap sets 0 +
			// |7-5-1| = 1, the same column in the top row.
			if( labels.length > 4) 
			{
				if( key == -1)
				{
					selected -= 2;
				}
			    if( key == -2) {
				
					selected += 2;
			    }
			    if( key == -3) {
			    	key = -1;
			    }
			    else if( key == -4) {
			    	key = -2;
			    }
			}
			else if( labels.length == 4) 
			{
				// Two-column grid: this step plus the one below moves a whole row, e.g. from 1
				// down to 3.
				if( key == -1) 
				{
					selected--;
				}
				else if( key == -2)
				{	
					selected++;
				}
				if( key == -3)
				{
					key = -1;
				}
				else if( key == -4) 
				{	
					key = -2;
				}
			}
			break;
		case 2:break;
	}
	switch( key) {
		case -1:
			if( itemCount() <= 0) {
				return;
			}
			if( style == 2) {
				// Moving above the window scrolls it up one row; stepping above the first entry
				// jumps to the last page.
				if( (--selected) < firstVisibleIndex) {
					firstVisibleIndex--;
					lastVisibleIndex--;
					if( firstVisibleIndex < 0) {
						// wrap around to the last page
						firstVisibleIndex = 0;
						// Example: 6 entries give selected = last = 5 and first = 2, showing
						// entries 2 to 5.
						selected = lastVisibleIndex = (byte) (labels.length-1);
                        firstVisibleIndex = (byte) (lastVisibleIndex - 3);
                        if(firstVisibleIndex<0)
                        {
                        	firstVisibleIndex=0;
                        }
					}
				}
			}
			else if( (--selected) < firstVisibleIndex) 
			{
				// Wraps to the bottom by counting the overshoot back from lastVisibleIndex.
				// Example: window 0 to 5, selected 0 becomes -1, then 5 - 0 = 5.
				selected = lastVisibleIndex - Math.abs( selected+1);
			}
			// The move repeats until an enabled entry is reached; complete stops the repeat.
			if( getType( selected) == -1 && !complete)
			{
				handleKey( pressed);
			}
			owner.host.repaintNow();
			// A nine-entry style 1 grid shows no tip: break leaves the switch and ends the method.
			if( style == 1 && labels.length == 9)break;
			if( getType( selected) != 6 && getType( selected) != 7 && getType( selected) != 5)
			{
			showTip();
			}
			return;
		case -2:
			if( itemCount() <= 0) {
				return;
			}
			// Wrapping past the last entry resets to the first page before the scroll check below.
			if( style == 2) {
				if( (++selected) > (labels.length-1)) {
					// wrap around to the first page
					firstVisibleIndex = 0;
					selected = 0;
					lastVisibleIndex = (byte) ( firstVisibleIndex+3);
					if( lastVisibleIndex > (labels.length-1)) {
						lastVisibleIndex = (byte) ((labels.length-1));
					}
				}
				// Past the fourth row, every down move shifts the window with the selection; the
				// clamp holds it on the last four entries. Example: 6 entries, selected 3 down
				// gives 4 and window 1 to 4.
				if( selected > 3) {
					firstVisibleIndex++;
					lastVisibleIndex++;
					if( lastVisibleIndex > (labels.length-1)) {
						lastVisibleIndex = (byte) ((labels.length-1));
						firstVisibleIndex = (byte) (lastVisibleIndex-3);
						if( firstVisibleIndex < 0)
						{
							firstVisibleIndex = 0;
						}
					}
				}
			}
			else if( (++selected) > lastVisibleIndex) {
				// Wraps to the top by the overshoot past lastVisibleIndex. Example: window 0 to 5,
				// selected 5 becomes 6, then 0 + |6-5-1| = 0.
				selected = firstVisibleIndex + Math.abs( selected - lastVisibleIndex-1);
			}
			if( getType( selected) == -1 && !complete)
				handleKey( pressed);
			owner.host.repaintNow();
			if( style == 1 && labels.length == 9)
			{
				break;
			}
			if( getType( selected) != 6 && getType( selected) != 7 && getType( selected) != 5)
			{ 	
				showTip();
			}
			return;
		// Cancel starts the closing slide with confirmed false, so update() later returns to the
		// parent or ends the flow.
		case -7:
			owner.host.repaintNow();
			owner.hidePopup();
			closing = true;
			confirmed = false;
			return;
		// Closing starts only on an enabled entry; with confirmed set, update() acts on the
		// selection once the slide ends.
		case -6:
		case -5:
		case Canvas.KEY_NUM5:
			if( getType( selected) != -1) {
				closing = true;
				confirmed = true;
			}

			owner.host.repaintNow();
			break;
		// In owner phase 0, key 7 drops the owner's menus and overlay directly, without a closing
		// slide.
		case Canvas.KEY_NUM7:
			if( owner.phase == 0) {
				owner.menu = null;
				owner.menus = null; 
				owner.hidePopup();
                owner.clearOverlay();
                return;
			}
			break;
	}
}


/**
 * A child menu first gets a title box with the parent's selected label. Then the style's box and
 * entries are drawn: the selected one in black with a marker, the others gray, and all of them
 * gray when disabled is set.
 */
final void paint( Graphics g) {
	g.setFont( font);
	if( parent != null) 
	{
		g.setFont(owner.host.largeFont);
		String title = parent.getLabel( parent.selected);
		// The title box width grows with the parent's selected label length. Example: 3 characters
		// with textOffset 16 give 20 + 48 = 68.
		int nw = 20+title.length()*textOffset, nh = textOffset+10, nx = 3, ny = 3;

		g.setColor( 0xffffff);
		g.fillRoundRect( nx, ny, nw, nh, 15, 15);
		g.setColor( 0x959595);
		g.drawRoundRect( nx, ny, nw, nh, 15, 15);
		
		g.setColor(0xF39CBF);
        // Drawing the title twice one pixel apart gives bold text; style 2 and 3 labels use the
        // same trick.
        g.drawString(title, nx+10, ny+nh/2-8 , Graphics.LEFT | Graphics.TOP); 
        g.drawString(title, nx+11, ny+nh/2-8 , Graphics.LEFT | Graphics.TOP);
        g.setFont(font);
	}
	switch( style) {
		case 0:
			
			g.setColor( 0xffffff);
			// Every style 0 entry is placed from xpos at itemWidth spacing, so the slide in
			// update() moves them together.
			g.fillRoundRect( 3, GameCanvas.screenHeight-3-height, GameCanvas.screenWidth-6, height, 10, 10);
			g.setColor( 0x959595);
			g.drawRoundRect( 3, GameCanvas.screenHeight-3-height, GameCanvas.screenWidth-6, height, 10, 10);
            // The clip keeps entries that are still off to the right inside the bar during the
            // slide.
            g.setClip( 5, GameCanvas.screenHeight-3-height, GameCanvas.screenWidth-10, height);
            
          
			for( int i = 0; i < labels.length; i++) 
			{
				if( selected == i)g.setColor(0x000000);else g.setColor( 0x959595);
				if( this.disabled==true) g.setColor( 0x959595);
				g.drawString( labels[i], xpos+i*itemWidth, ypos, Graphics.LEFT | Graphics.TOP);
				
				if( selected == i ) 
					owner.host.drawVectorFrame( g, owner.menuMarks, xpos+i*itemWidth+lineHeight*labels[i].length()+5, GameCanvas.screenHeight-3- height/2, 1, -1);
				
				// The blinking icon and the number from owner.stats[2] sit at fixed spots,
				// independent of i.
				owner.host.drawVectorFrame( g, owner.iconImages, 3, GameCanvas.screenHeight-3, (frame/4)%2, -1);
				
				owner.host.drawNumber( g, 5, GameCanvas.screenHeight-10, String.valueOf( owner.stats[2]), 1, owner.hudDigits, 4);
			}
			break;
		case 1:
			
			g.setColor( 0xffffff);
			g.fillRoundRect( xpos, ypos, itemWidth, height, 10, 10);
			g.setColor( 0x959595);
			g.drawRoundRect( xpos, ypos, itemWidth, height, 10, 10);
			// Up to three entries stack in rows lineHeight+4 tall, with the marker at the box's
			// right edge.
			if( labels.length <= 3)
			{
				for( int i = 0; i < labels.length; i++) 
				{
					if( selected == i) 
					{
						owner.host.drawVectorFrame( g, owner.menuMarks, xpos+itemWidth-2-4, ypos+4+(lineHeight+4)*i+lineHeight/2, 1, -1);
						g.setColor( 0x000000);
					}
					else g.setColor( 0x959595);
					if( this.disabled==true) g.setColor( 0x959595);
				    
					g.drawString( labels[i], xpos+5, ypos+2+(lineHeight+4)*i, Graphics.LEFT | Graphics.TOP);
					
				}
			}
			else if(labels.length==4)
			{
				// Four entries form a 2 by 2 grid: i%2 picks a column itemWidth/2 wide, and i/2
				// picks the row.
				for( int i = 0; i < labels.length; i++) 
				{
					if( selected == i) 
					{
						owner.host.drawVectorFrame( g, owner.menuMarks, xpos+5+itemWidth/2*(i%2)+itemWidth/2-20, ypos+2+(i/2)*(lineHeight+4)+lineHeight/2, 1, -1);
						g.setColor( 0x000000);
					}
					else g.setColor( 0x959595);
					if( this.disabled==true) 
					{
						g.setColor( 0x959595);
					}
					g.drawString( labels[i], xpos+5+itemWidth/2*(i%2), ypos+2+(i/2)*(lineHeight+4), Graphics.LEFT | Graphics.TOP);
				}
			}
			else 
			{
				// More than four entries form three columns, with i%3 as column and i/3 as row,
				// matching the three-step row moves in handleKey().
				for( int i = 0; i < labels.length; i++) 
				{
					if( selected == i) 
					{
						owner.host.drawVectorFrame( g, owner.menuMarks, xpos+5+itemWidth/3*(i%3)+itemWidth/3-20, ypos+2+(i/3)*(lineHeight+4)+lineHeight/2, 1, -1);
						 g.setColor( 0x000000);
					}
					else 
						g.setColor( 0x959595);
					if( this.disabled==true) 
					{
						g.setColor( 0x959595);
					}
					g.drawString( labels[i], xpos+5+itemWidth/3*(i%3), ypos+2+(i/3)*(lineHeight+4), Graphics.LEFT | Graphics.TOP);
				}
			}
			break;
		case 2: 
				g.setColor( 0xffffff);
				g.fillRoundRect( xpos, ypos, itemWidth, height, 15, 15);
				g.setColor( 0x959595);
				g.drawRoundRect( xpos, ypos, itemWidth, height, 15, 15);
				
				// Only window rows are drawn, each 16+lineHeight tall, offset by
				// i-firstVisibleIndex.
				for( int i = firstVisibleIndex; i <= lastVisibleIndex; i++)
				{
				
					// Dotted separators go under every visible row except the last.
					if( (i-firstVisibleIndex)<(lastVisibleIndex-firstVisibleIndex))
					{
						g.setColor(0x959595);
						g.setStrokeStyle(Graphics.DOTTED);
						g.drawLine(GameCanvas.screenWidth/2-itemWidth/2+5, ypos+(16+lineHeight)*(i-firstVisibleIndex+1), GameCanvas.screenWidth/2+itemWidth/2-5, ypos+(16+lineHeight)*(i-firstVisibleIndex+1));
					
						g.setStrokeStyle(Graphics.SOLID);
					
					}	
				
					int idx =0;
					// A positive result n from the owner's cost table lookup by image id draws
					// icon frame n-1; type 7 entries never get an icon.
					if( (idx = owner.host.transferValue( owner.costTable, getImageId( i), 1, 0, null, false)) > 0) 
					{
						if( getType( i) != 7) 
						{
							
							owner.host.drawVectorFrame( g, owner.itemFrames, xpos+20, ypos+8+(i-firstVisibleIndex)*(16+lineHeight)+lineHeight/2, idx-1, -1);
						}
						
					}
					if( selected == i) 
					{
						g.setColor( 0x000000);
						owner.host.drawVectorFrame( g, owner.menuMarks, GameCanvas.screenWidth/2, ypos+8+(i-firstVisibleIndex)*(16+lineHeight)+lineHeight/2, 0, -1);
					}
					else 
						g.setColor( 0x959595);
					if( this.disabled==true) 
					{
						g.setColor( 0x959595);
					}
					
					g.drawString( labels[i], xpos+20+12, ypos+8+(i-firstVisibleIndex)*(16+lineHeight), Graphics.LEFT | Graphics.TOP);
					g.drawString( labels[i], xpos+20+13, ypos+8+(i-firstVisibleIndex)*(16+lineHeight), Graphics.LEFT | Graphics.TOP);
					// The cost field, which holds the owned count after style 2 layout, is shown
					// after an X near the right edge.
					g.drawString( "X"+String.valueOf(getCost(i)), xpos+itemWidth-lineHeight*2, ypos+8+(i-firstVisibleIndex)*(16+lineHeight), Graphics.LEFT | Graphics.TOP);
					g.drawString( "X"+String.valueOf(getCost(i)), xpos+itemWidth-lineHeight*2+1, ypos+8+(i-firstVisibleIndex)*(16+lineHeight), Graphics.LEFT | Graphics.TOP);
				}

				// Arrow markers show that more entries lie above or below the window.
				if( firstVisibleIndex > 0) 
				{
					
					owner.host.drawVectorFrame( g, owner.menuMarks, GameCanvas.screenWidth/2, ypos, 2, -1);
					
				}
				if( lastVisibleIndex < (labels.length-1)) 
				{
				
					owner.host.drawVectorFrame( g, owner.menuMarks, GameCanvas.screenWidth/2, ypos+height, 3, -1);
					
				}
			break;
		case 3: 
			g.setColor( 0xffffff);
			g.fillRoundRect( xpos, ypos, itemWidth, height, 15, 15);
			g.setColor( 0x959595);
			g.drawRoundRect( xpos, ypos, itemWidth, height, 15, 15);
		
			// Style 3 always draws three rows and two separators; rows past labels.length stay
			// empty.
			for( int i = 0; i < 3; i++)
			{
			   
				if( i<2)
				{
					g.setColor(0x959595);
					g.setStrokeStyle(Graphics.DOTTED);
					g.drawLine(GameCanvas.screenWidth/2-itemWidth/2+5, ypos+(20+lineHeight)*(i+1), GameCanvas.screenWidth/2+itemWidth/2-5, ypos+(20+lineHeight)*(i+1));
					g.setStrokeStyle(Graphics.SOLID);
				}	
			    if( i < labels.length)
			    {
			    
				int idx =0;
				// Here the image id itself, minus one, picks the frame, and types 6 and 7 get no
				// icon.
				if( (idx = getImageId(i)) > 0) 
				{
					if( getType( i) != 7 && getType(i) != 6) {
						owner.host.drawVectorFrame( g, owner.itemFrames, xpos+20, ypos+10+i*(20+lineHeight)+lineHeight/2, idx-1, -1);
					}
					
				}
				if( selected == i) 
				{
					g.setColor( 0x000000);
					owner.host.drawVectorFrame( g, owner.menuMarks, GameCanvas.screenWidth/2, ypos+10+i*(20+lineHeight)+lineHeight/2, 0, -1);
				}
				else 
					g.setColor( 0x959595);
				if(this.disabled==true) 
				{
					g.setColor( 0x959595);
				}
				
				g.drawString( labels[i], GameCanvas.screenWidth/2, ypos+10+i*(20+lineHeight), Graphics.HCENTER | Graphics.TOP);
				g.drawString( labels[i], GameCanvas.screenWidth/2+1, ypos+10+i*(20+lineHeight), Graphics.HCENTER | Graphics.TOP);
			   }
			}
		break;
	}
	
	// The small font is restored for whatever the owner draws next.
	g.setFont(owner.host.smallFont);
	}
	

/**
 * Fills dsc[0] through the owner's transferValue with a source chosen by type, then shows it as a
 * popup; style 0 shows none.
 */
final void showTip() 
{
	int descIndex = getCost(selected);       
	String[] dsc = new String[1]; 									
	
	// The description source depends on the item type. Any other type indexes descriptions by cost
	// minus one.
	if(getType( selected) == 8||getType( selected) == 10)
	{
		owner.host.transferValue( owner.costTable, getImageId(selected), 4, 0,dsc,false);
	}
	else if( getType(selected) == 7) 
	{		
		owner.host.transferValue( owner.descriptions, 8, 0, 0,dsc,false);
	}
	else 
		if( getType(selected) == 6)
		{
		
		owner.host.transferValue( owner.descriptions, 7, 0, 0,dsc,false);
		}
		else if( getType(selected) == 5)
	 {
			owner.host.transferValue( owner.descriptions, 4, 0, 0,dsc,false);
	 }
	else 
	{                
		owner.host.transferValue( owner.descriptions, descIndex-1, 0, 0,dsc,false);
		
	}
	// A missing description becomes an empty popup instead of passing null.
	if(dsc[0]== null)
	{
		dsc[0] = "";
	}
	if( style == 1)
	{
		owner.showPopup(dsc[0], 1, 0);
	}
	else if( style == 2||style == 3) 
	{       
		owner.showPopup(dsc[0], 2, 0xffffff);   				
	}
		
}

final int itemCount() {
	return labels.length;
}

/**
 * Six bits read from bit 20, giving 0 to 63.
 */
final int getQuantity( int i) {
	return (itemData[i]>>20) & 0x3f;
}

/**
 * Ten bits from bit 10, giving 0 to 1023.
 */
final int getCost( int i) {

	return (itemData[i]>>10) & 0x3ff;
}

final int getImageId( int i) {
	return (itemData[i]) & 0x3ff;
}

final String getLabel( int i) {
	return labels[i];
}

// returns -1 for an out-of-range index
final byte getType( int i) {
	if( i < 0 | i > itemData.length-1)
	{
		return -1;
	}
	// The arithmetic shift sign-extends the top six bits, so types -32 to 31 read back unchanged;
	// -1 packs to 0xFC000000 and reads back as -1.
	return (byte) ((itemData[i]>>26) );
}

// type in bits 26+, quantity from bit 20, cost from bit 10, image id in the low 10 bits
final void packItem( int index, int type, int quantity, int cost, int imageId) 
{
	// layout() rewrites only the type by feeding the other three fields back through their
	// getters.
	itemData[index] = ((type & 0xff)<<26) | ((quantity & 0xff) << 20) | ((cost&0x3ff) << 10) | (imageId&0x3ff);
}
 
final void setLabel( int i, String s) {
	labels[i] = s;
}

/**
 * Indices outside kids are ignored; the child gets this menu as parent, which paint() uses for the
 * title and update() for returning on cancel.
 */
final void setChild( int i, MenuList m) {
	if( i > kids.length-1 || i < 0) return;
	kids[i] = m;
	m.parent = this;
}
 
/**
 * Sets opening, then sizes and places the box per style; styles 0 to 2 may also rewrite entry
 * types or rebuild the entries.
 */
final void layout() {
	opening = true; 
	confirmed = false;
	switch( style) {
		case 0:
			// A type 9 entry costing more than owner.stats[1] becomes type -1 with its other
			// fields kept; if all entries end up so, complete is set.
			int count = 0;
			for( int i = 0; i < labels.length; i++) {
				if( getType( i) == 9) {
					if( owner.stats[1] < getCost( i)) {
						packItem( i, -1, getQuantity( i), getCost( i), getImageId( i));count++;
					}
				}
			}
			
			if( count == itemCount())
			{
				complete = true;
			}	
			height = lineHeight + 8;
			// The columns share the screen width minus 36. Example: width 176 with 4 entries gives
			// 35 each.
			itemWidth = ( GameCanvas.screenWidth-31-5) / labels.length;
			// Starts at the right edge; update() slides it left to 31.
			xpos = GameCanvas.screenWidth;
			ypos = GameCanvas.screenHeight-3-height/2-lineHeight/2;
			firstVisibleIndex = 0;
		    lastVisibleIndex = (byte) (labels.length-1);
			break;
			
			
		case 1: 
			if( labels.length <= 3) {
				
					// Entry 1 becomes type 0 while owner.flagCounts[28] is at least 1, else type
					// -1, so this layout needs at least two labels.
					if( owner.flagCounts[28] < 1) 
					{
					  packItem( 1, -1, getQuantity( 1), getCost( 1), getImageId( 1));
					} 
					else 
					{      	
					   packItem( 1, 0, getQuantity( 1), getCost( 1), getImageId( 1)); 
					}
		    
	
				// Example: 3 entries give 3*16+4 = 52.
				height = labels.length * (lineHeight+4) + 4;
				itemWidth = 2*lineHeight+10+8;
				ypos = GameCanvas.screenHeight-3-20-2-height;
				// Starts fully off the left edge; update() slides it right to 3.
				xpos = 0-itemWidth;
				firstVisibleIndex = 0;
				lastVisibleIndex = (byte) (labels.length-1);
			}
			else 
			{
				if( labels.length==4) 
				{
				height = 2 * (lineHeight+4) + 2;
				itemWidth = GameCanvas.screenWidth - 12;
				ypos =3;
				xpos = GameCanvas.screenWidth;
				firstVisibleIndex = 0;
				lastVisibleIndex = (byte) (labels.length-1);
				}
				else 
				{
				// The row count is labels.length/3 rounded up. Example: 7 entries give 3 rows and
				// 3*16+2 = 50.
				height = (labels.length / 3 + (labels.length%3 > 0 ? 1:0)) * (lineHeight+4) + 2;
				itemWidth = GameCanvas.screenWidth - 12;
				ypos = GameCanvas.screenHeight-3-20-3-height;
				xpos = GameCanvas.screenWidth;
				firstVisibleIndex = 0;
				lastVisibleIndex = (byte) (labels.length-1);
				}
				
			}
			// The 2 by 2 grid opens without a tip.
			if( labels.length!=4)showTip();
			
			break;
		case 2:
				// keep only the entries whose flag count is positive
				int[][] a = new int[labels.length][2];
				count = 0;
				byte tmp=0;
				for( int i = 0; i < labels.length; i++) 
				{
		
					// a[i] gets the count and image id only for entries with a positive count; the
					// others stay 0, which the copy below skips.
					if((tmp=  owner.flagCounts[ getImageId(i)]) >0 )
					{
						count++;
						a[i][0] = tmp;
						a[i][1] = getImageId(i);
					}
				}
		
			
				String[] str = new String[count];
				itemData = new int[count];
				// Each pass takes the first entry not yet copied and zeroes its count, so the kept
				// entries stay in their original order.
				for( int i = 0; i < str.length; i++)
				{
					for( int j = 0; j < a.length; j++) 
					{   
						if( a[j][0] > 0) 
						{
							str[i] = labels[j];
							// Each kept entry is rebuilt as type 8 with quantity 0 and its count
							// in the cost field.
							packItem( i, 8, 0, a[j][0], a[j][1]);
							a[j][0] = 0;
							break;
						}
					}
				}
				
			    
				// labels, itemData and kids are replaced together so their lengths match.
				labels = str;
		
				kids = new MenuList[labels.length];
				if(this.labels.length>=4)
				{
					// At most four rows of lineHeight+textOffset show; with the defaults that is
					// 4*28+2 = 114.
					height = 4*(lineHeight+textOffset)+2;
				}
				else 
				{
					height = labels.length*(lineHeight+textOffset)+2;
				}
				itemWidth = GameCanvas.screenWidth - 12;
				xpos = 6;
				ypos = GameCanvas.screenHeight/2-height/2;
				// Styles 2 and 3 open without a slide, so update() has no opening case for them.
				opening = false;
				firstVisibleIndex = 0;
				
				if(labels.length>4)
				{
					lastVisibleIndex = 3;
				}
				else 
				{
					lastVisibleIndex = (byte) (labels.length-1);
				}
				
				owner.pickOverlay();
				selected =  0;
			break;
			
		case 3: 
			// Switches to a medium system font and sets lineHeight to fontSize, 14 by default, so
			// rows are 34 tall and height is 3*34+2 = 104.
			font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			lineHeight = fontSize;
			height = 3*(lineHeight+20)+2;
			itemWidth = GameCanvas.screenWidth - 12;
			xpos=  6;
			ypos= GameCanvas.screenHeight/2 - height/2;
			opening = false;
			firstVisibleIndex = 0;
			lastVisibleIndex = 2;
			owner.pickOverlay();
			break;
		}
	
	// A selection still at 0 moves to the first enabled entry; if none is enabled it stays 0.
	if( selected == 0) 
	{
		for( int i = 0; i < itemData.length; i++) 
		{
			if( getType( i) != -1)
			{
                selected = i;
                break;
			}
		}
	}

	
	// An empty style 2 or 3 list shows the owner's string (4, 19) instead of a tip, since
	// showTip() would read entry 0.
	if(style == 2||style == 3) 
	{
		if( labels.length <= 0) 
		{
			owner.showPopup( owner.host.getString( 4, 19), 2, 0xffffff);
		}else showTip();
	}

}

/**
 * Called each frame with the current key. It returns true when the flow ends: a top-level cancel,
 * a confirm on an entry without a child, or a child opening with every entry disabled; otherwise
 * it returns false.
 */
final boolean update( int key) 
{
	if( disabled )return false;
	// Each opening step moves xpos a fixed amount and clamps at the resting spot, where opening
	// ends. Example, short style 1 list: itemWidth 42, so xpos runs -42, -28, -14, 0, then 14
	// clamps to 3.
	if( opening) 
	{	
		switch( style) {
			case 0:
		    	xpos -= itemWidth;
		    	if( xpos < 31) {
		    		xpos = 31;
		    		opening = false;
		    	}
			   break;	   	
			  
				
			case 1:
				
		    	if( labels.length <= 3) 
		    	{
		    		xpos += itemWidth/3;
		    		if( xpos > 3) 
		    		{
		    			xpos = 3;
		    			opening = false;
		    		}
		    		
		    	}
		    	else 
		    	{
		    		xpos -= itemWidth/3;
		    		if( xpos < 6) 
		    		{
		    			xpos = 6;
		    			opening = false;
		    		}
		    	}
		    	break;

		}
	}
	else if( closing) 
	{
		// Closing reverses the slide; the four-entry grid and styles 2 and 3 finish at once.
		switch( style) 
		{
		
			case 0:
			    xpos += itemWidth;
			    if( xpos > GameCanvas.screenWidth) 
			    {
			    	xpos = GameCanvas.screenWidth;
			    	closing = false;
			    }
				break;
				
			case 1:
		    	if( labels.length <= 3) 
		    	{
		    		xpos -= itemWidth/3;
		    		if( xpos < 0-itemWidth) 
		    		{
		        		xpos = 0 - itemWidth;
		            	closing = false;
		        	}
		    	}
		    	else if( labels.length==4)
		    	{
		     		closing = false;
		        }    
		    	else 
		    	{
		    		xpos += itemWidth/3;
		    		if( xpos > GameCanvas.screenWidth) 
		    		{
		        		closing = false;
		        		xpos = GameCanvas.screenWidth;
		    		}
		    	}
		    	break;
		    	
			case 2:   
			case 3: closing = false;
				break;
		}
		// Once the close ends, the overlay is cleared and, except for the four-entry grid, the
		// popup hidden.
		if( !closing) 
		{
		
			owner.clearOverlay();
			
			if( style != 1 || labels.length != 4)
				owner.hidePopup();
			if( !confirmed) 
			{
				// Cancelling a child hands control back to its parent, laid out again.
				if( parent != null) {
					owner.menu = parent;
					owner.menu.layout();
					return false;
				}
		
				return true;
			} 
			else 
			{
				// A type 9 entry needs owner.stats[6] and stats[7] both at least 10, else a
				// message shows and owner.menu is cleared; when both hold, a move is queued with
				// the entry's image id and quantity.
				if( getType( selected) == 9) 
				{
					if( owner.stats[6] < 10) 
					{
						owner.host.showMessage( owner.host.getString( 4, 15), null);
						owner.menu = null;
						return false;
					}
					else if( owner.stats[7] < 10)
					{
						owner.host.showMessage( owner.host.getString( 4, 16), null);
						owner.menu = null;
						return false;
					}
					else
					{
						owner.queueMove( getImageId( selected), getQuantity( selected));
					}
				}
				// A confirmed entry without a child ends the flow; otherwise the child becomes
				// owner.menu and is laid out.
				if( kids[selected] == null) {
					return true; 
				}
				// This menu is reset to opening, with closing and confirmed cleared, before
				// control passes to the child.
				opening = true;               
				closing = confirmed = false;  
				owner.menu = kids[selected];  
				owner.menu.layout();
				if( owner.menu.complete)
					return true;
				return false;
			}
		}
	}
	else 
	{
		// While idle, the blink counter advances before input is handled.
		if( (++frame) > 100) {
			frame = 0;
		}
		handleKey( key);
	}
	return false;
}

}
