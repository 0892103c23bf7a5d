import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Kind of like a poor man's CustomItem
 * The canvas paints the items and offers the possibility to select an item with arrow keys.
 */
public final class ListCanvas extends FullCanvas
{
	// ///////////////////////////////////////////////////////////////////////////
	// // Member Models
	// ///////////////////////////////////////////////////////////////////////////

	/**
	 * Any class which needs the methods of MIDlet
	 */
	private GameMidlet host;

	/**
	 * The actual list of items that is displayed on the canvas. The canvas paints these items and handles 
	 * the selection of one of the items
	 */
	private String[] items;

	/**
	 * Optional title of the canvas
	 */
	private String title;

	/**
	 * Command shown as soft key for selecting an item
	 */
	private Command selectCommand;

	/**
	 * Command shown as soft key for leaving the canvas
	 */
	private Command backCommand;

	/**
	 * Width of the canvas as delivered by getWidth(). It is always assumed that the canvas takes the whole width
	 * of the screen
	 */
	public int canvasWidth;

	/**
	 * Height of the canvas as delivered by getHeight()
	 */
	public int canvasHeight;

	/**
	 * true: text will be aligned to the left border when the text is wrapped.
	 */
	public boolean leftAligned = true;

	/**
	 * Height of one item
	 */
	private int lineHeight;

	/**
	 * For each line, the number of extra lines that splitting items at '\n' produced up to that line.
	 * Converts between line indices and selection indices.
	 */
	private int[] lineStarts = new int[15];

	/**
	 * Number of items that wrapLines() split at a '\n'
	 */
	private int newlineCount;

	/**
	 * true: the listbox is painted on the canvas.
	 */
	public boolean visible;

	/**
	 * true: the content is continuous text rather than a list of selectable items.
	 */
	private boolean wrapped;

	/**
	 * Position of the selected row inside the visible rows if the list needs to be scrolled
	 */
	private int scrollOffset;

	/**
	 * Currently selected item from the list which is shown on the canvas
	 */
	private int selectedIndex;

	/**
	 * Height of the area where the items of the list are drawn
	 */
	private int listHeight;

	/**
	 * Number of rows displayed inside the canvas. (Lines that need to be wrapped count twice)
	 */
	private int visibleCount;

	/**
	 * Small visible space between the upper limit of the canvas and the frame of the widget
	 */
	private int marginY;

	/**
	 * Small visible space between the left limit of the canvas and the frame of the widget
	 */
	private int marginX;

	/**
	 * Top position of the list widget in absolute coordinates
	 */
	private int topY;

	/**
	 * Usable width of one widget row
	 */
	private int itemWidth;

	// ///////////////////////////////////////////////////////////////////////////
	// // Abstract and overridden Methods
	// ///////////////////////////////////////////////////////////////////////////

	/**
	 * Creates a new instance of an ListCanvas. The size is initialized to the full screen.
	 * @param owner Any class that needs the methods of MIDlet
	 */
	public ListCanvas(GameMidlet owner)
	{
		this.host = owner;
		this.selectedIndex = 0;
		// Must be set before setPosition below, because layoutList divides by lineHeight. A font
		// height of 0 would throw ArithmeticException.
		this.lineHeight = GameScreen.boldFont.getHeight();
		this.canvasHeight = this.getHeight();
		this.canvasWidth = this.getWidth();
		// This runs layoutList, which resets selection and scrolling. Items are still null here,
		// so no rows are counted until layoutList runs again with items.
		this.setPosition(GameScreen.clipX + 1, 1);
	}

	public final int getHeight()
	{
		return super.getHeight();
	}

	public final void setCommands(final Command cancelCommand, final Command cmd)
	{
		// The old command is removed only when it differs from the new one, so passing the same
		// commands again leaves the soft keys untouched.
		if (cmd != this.selectCommand)
		{
			this.removeCommand(this.selectCommand);
			if (null != cmd)
			{
				this.addCommand(cmd);
			}
		}
		if (cancelCommand != this.backCommand)
		{
			this.removeCommand(this.backCommand);
			if (null != cancelCommand)
			{
				this.addCommand(cancelCommand);
			}
		}
		this.selectCommand = cmd;
		this.backCommand = cancelCommand;
		// Clearing both commands skips the full repaint, because addCommand and removeCommand
		// already repaint the soft key row.
		if ((null != cmd) || (null != cancelCommand)) {
			this.repaint();
		}
	}

	/**
	 * Forgets the commands of the canvas and clears the commands of the game screen.
	 */
	public final void close()
	{
		// Only the fields are cleared. The next setCommands therefore treats every command as new
		// and adds it without removing anything first.
		this.backCommand = null;
		this.selectCommand = null;
		this.host.gameScreen.clearCommands();
	}

	// ///////////////////////////////////////////////////////////////////////////
	// // Event Methods
	// ///////////////////////////////////////////////////////////////////////////

	/**
	 * Redraws the whole canvas.
	 */
	public final void paint(final Graphics g)
	{
		g.setClip(GameScreen.clipX, GameScreen.clipY, this.canvasWidth, this.canvasHeight);
		g.setColor(0);
		g.fillRect(GameScreen.clipX, GameScreen.clipY, this.canvasWidth, this.canvasHeight);

		if (this.visible)
		{
			this.drawList(g);
		}

		// The clip is widened to the whole canvas so the soft keys are not cut by the list clip.
		// They are drawn last, so the list never covers them.
		g.setClip(0, 0, this.canvasWidth, this.canvasHeight);
		if ((null != this.host) && (null != this.host.gameScreen))
		{
			this.host.gameScreen.drawSoftKeys(g);
		}
	}

	public final void keyPressed(final int keyCode)
	{
		int gameAction = 0;
		
		// Soft keys take precedence: a key consumed by the game screen never reaches handleAction.
		if (this.host.gameScreen.dispatchSoftKey(keyCode, this))
		{
			this.repaint();
			this.serviceRepaints();
			return;
		}

		gameAction = this.getGameAction(keyCode);
		
		boolean repaint = this.handleAction(gameAction);
		
		if (repaint)
		{
			this.repaint();
			this.serviceRepaints();
		}
	}

	// ///////////////////////////////////////////////////////////////////////////
	// // This Class' Methods
	// ///////////////////////////////////////////////////////////////////////////

	/**
	 * Checks if the listbox that is shown on the canvas is currently visible and selectable.
	 * If the listbox is currently visible and its content is not wrapped text
	 * the answer will be true otherwise false.
	 */
	public final boolean isSelectable()
	{
		return (this.visible) && (!this.wrapped);
	}

	/**
	 * Displays the given text as a whole paragraph inside the given canvas
	 * @param headline text which heads the table, mostly a short summary
	 * @param text complete text body which is displayed
	 */
	public final void showText(final String headline, final String text)
	{
		this.title = headline;
		// Width example: canvasWidth 176, marginX 0 (layoutList always sets it to 0) and marginY 1
		// give 176 - 2 - 10 = 164 pixels per line.
		this.items = wrapText(text, this.canvasWidth - 2 * (this.marginX + this.marginY) - 10, GameScreen.boldFont);
		// Neither showText nor showList runs layoutList, so visibleCount, lineStarts and the
		// selection keep their old values until it is called.
		this.visible = true;
		this.wrapped = true;
	}

	/**
	 * Displays the given String array inside the given canvas as table
	 * @param headline text which heads the table, mostly a short summary
	 * @param list array of items. One list entry is selectable and the item index which is choosen by the user 
	 * is returned by getItemIndex
	 * @param wrapped true: the items are shown as continuous text that cannot be selected
	 */
	public final void showList(final String headline, final String[] list, final boolean wrapped)
	{
		this.title = headline;
		this.items = list;
		this.visible = true;
		this.wrapped = wrapped;
	}

	/**
	 * Sets the margins of the listbox inside the canvas and lays out the list again
	 * @param x horizontal margin
	 * @param y vertical margin
	 */
	public final void setPosition(final int x, final int y)
	{
		this.marginX = x;
		this.marginY = y;
		this.layoutList(true);
	}

	/**
	 * Arranges the content of the list. Items of a selectable list are split at line breaks ('\n') and
	 * the number of rows that fit on the screen is determined.
	 * @param wrap not used
	 */
	public final void layoutList(final boolean wrap)
	{
		this.selectedIndex = 0;
		this.scrollOffset = 0;
		this.newlineCount = 0;
		this.topY = GameScreen.clipY;

		// the bottom 18 pixels are kept free for the soft keys
		this.listHeight = this.canvasHeight;
		this.itemWidth = this.canvasWidth;
		// The x given to setPosition is discarded here, so after any layout marginX is 0.
		this.marginX = 0;
		this.listHeight -= 18;

		if (null != this.items)
		{
			if (!this.wrapped)
			{
				// Only selectable lists are split; wrapped content is used line by line as given.
				this.wrapLines(this.items);
			}
			// Example for the cap below: canvasHeight 208 gives listHeight 190; with marginY 1 and
			// lineHeight 15, (190 - 2 - 15) / 15 = 11 rows. If items is null, the previous
			// visibleCount is only capped.
			this.visibleCount = this.items.length;
		}

		// determine the number of items that can be displayed simultaniously
		// on the screen. the edges above and below the list lead to a
		// deduction of twice the vertical margin, the title takes one row
		this.visibleCount = Math.min(
				this.visibleCount,
				(this.listHeight - (2 * this.marginY) - this.lineHeight)
						/ this.lineHeight);
	}

	/**
	 * Splits each item of the given list that contains a line break '\n' into two entries
	 * and stores the result as the items of the canvas.
	 * @param wrapList list of strings which can be split
	 */
	public final void wrapLines(String[] wrapList)
	{
		// split list-items at line-breaks:
		final Vector lines = new Vector();
		int i = 0;
		int currentIndex = 0;
		int lineOffset = 0;

		this.newlineCount = 0;
		// Each item yields at most two lines, so 2 * length entries always suffice. The array only
		// grows, never shrinks.
		if (this.lineStarts.length < 2 * wrapList.length)
		{
			this.lineStarts = new int[2 * wrapList.length];
		}
		for (; i < wrapList.length; i++ )
		{
			// Only the first '\n' splits an item; any later '\n' stays in the second half.
			if (wrapList[i].indexOf("\n") != -1)
			{
				lines.addElement(wrapList[i].substring(0, wrapList[i].indexOf("\n")));
				this.lineStarts[currentIndex++ ] = lineOffset++;

				lines.addElement(wrapList[i].substring(wrapList[i].indexOf("\n") + 1, wrapList[i].length()));
				this.lineStarts[currentIndex++ ] = lineOffset;

				this.newlineCount++ ;
			}
			else
			{
				this.lineStarts[currentIndex++ ] = lineOffset;
				lines.addElement(wrapList[i]);
			}
		}
		this.items = new String[lines.size()];
		for (i = 0; i < lines.size(); i++ )
		{
			this.items[i] = (String)lines.elementAt(i);
		}
	}

	/**
	 * Returns the line index of the currently selected item.
	 */
	public final int getItemIndex()
	{
		int itemIdx = 0;
		if (this.selectedIndex < this.lineStarts.length)
		{
			// The result is a line index into the split items, not into the list passed to
			// showList. For {"A", "B\nC", "D"}, selecting "D" returns 3.
			itemIdx = this.selectedIndex + this.lineStarts[this.selectedIndex];
		}
		return itemIdx;
	}

	/**
	 * Returns the text of the currently selected item.
	 * @return selected text which was choosen
	 */
	public final String getSelectedText()
	{
		String selection = "";
		if ((null != this.items) && (this.selectedIndex < this.lineStarts.length))
		{
			selection = this.items[this.selectedIndex + this.lineStarts[this.selectedIndex]];
		}

		return selection;
	}

	// ///////////////////////////////////////////////////////////////////////////
	// // Item Management and Scrolling
	// ///////////////////////////////////////////////////////////////////////////

	/**
	 * Tries to move the selection or to handle the user event in another way
	 * according to the current canvas state
	 * @param cursorIdx game action: 1: up; 2: left; 5: right; 6: down; 8: fire
	 * @return true: if the state of the listbox has changed
	 */
	private boolean handleAction(final int cursorIdx)
	{
		boolean change = true;
		Command command= null;

		switch (cursorIdx)
		{
			case (Canvas.FIRE):
			{
				command= this.host.okCommand;
				// FIRE forwards okCommand but reports no change, so keyPressed does not repaint.
				// LEFT and RIGHT forward their command and still repaint.
				change = false;
				break;
			}
			case (Canvas.LEFT):
			{
				command= this.host.decreaseCommand;
				break;
			}
			case (Canvas.RIGHT):
			{
				command= this.host.increaseCommand;
				break;
			}
			case (Canvas.UP):
			{
				if (this.selectedIndex > 0)
				{
					this.selectedIndex-- ;
					if ((!this.wrapped) && (this.scrollOffset > 0))
					{
						this.scrollOffset-- ;
					}
				}
				break;
			}
			case (Canvas.DOWN):
			{
				int shift = 0;
				if (this.wrapped)
				{
					shift = this.visibleCount - 1;
				}
				// For a list, the bound is the number of selectable entries minus one, since each
				// split item adds a line but no selection.
				if (this.selectedIndex < (this.items.length - 1 - shift - this.newlineCount))
				{
					this.selectedIndex++ ;
					if ((!this.wrapped)
							&& (this.scrollOffset < (this.visibleCount - 1 - this.newlineCount)))
					{
						this.scrollOffset++ ;
					}
				}
				break;
			}
			default:
			{
				change = false;
			}
		}
		if (null != command) {
			this.host.commandAction(command, this);
		}
		return change;
	}

	/**
	 * Displays the items of the array which define the content of the list. A title can be 
	 * prepended to the list and a scrollbar is drawn if not all items fit.
	 * @param g gfx context which shall be used to draw
	 */
	private void drawList(final Graphics g)
	{
		String support = null;

		g.setFont(GameScreen.boldFont);
		g.setClip(0, 0, this.canvasWidth, this.canvasHeight);

		// firstIdx is a line index; the selected row sits scrollOffset rows below it.
		final int firstIdx = this.selectedIndex - this.scrollOffset;
		final int lastIdx = Math.min(this.selectedIndex - this.scrollOffset + this.visibleCount, this.items.length);

		int align = Graphics.TOP | Graphics.HCENTER;
		int currentX = this.marginX;
		int currentY = this.topY + this.marginX;

		// Rows advance by shift + 1 = lineHeight; the title row advances by lineHeight - 1 +
		// marginY.
		int shift = this.lineHeight - 1;

		if (null != this.title)
		{
			g.setColor(0x000050A0);
			g.fillRect(currentX, currentY, this.itemWidth, this.lineHeight);
			g.setColor(0x00E8E800);
			g.drawString(this.title, this.canvasWidth >> 1, currentY, Graphics.HCENTER | Graphics.TOP);
			currentY += shift + this.marginY;
		}
		else
		{
			currentY += this.marginY;
		}

		for (int i = firstIdx; i < lastIdx; i++ )
		{

			support = this.items[i];
			// Comparing through lineStarts highlights both lines of a split item.
			if (this.isSelectable() && (i - this.lineStarts[i] == this.selectedIndex))
			{
				// highlight selected item
				g.setColor(0x003B6B00);
				g.fillRect(this.marginX, currentY, this.itemWidth, this.lineHeight);
			}
			// Once align becomes TOP | LEFT, it stays that way for the remaining rows of this
			// paint.
			if (this.wrapped && (this.leftAligned))
			{
				align = Graphics.TOP | Graphics.LEFT;
			}
			if (align == (Graphics.TOP | Graphics.LEFT))
			{
				currentX = this.marginX;
			}
			else
			{
				currentX = this.canvasWidth >> 1;
			}
			// black shadow, then the text itself
			g.setColor(0x00000000);
			// Three offset copies in black form a one-pixel shadow below and to the right of the
			// text drawn last.
			g.drawString(support, currentX + 1, currentY, align);
			g.drawString(support, currentX + 1, currentY + 1, align);
			g.drawString(support, currentX, currentY + 1, align);
			g.setColor(0x00E8E800);
			g.drawString(support, currentX, currentY, align);

			currentY += shift + 1;
		}

		if (this.items.length > this.visibleCount)
		{
			currentX = this.marginX + this.itemWidth - 4;
			currentY = this.marginX + this.topY + this.lineHeight;

			shift = 0;
			final int length = this.listHeight - this.lineHeight;
			// Example: listHeight 190, lineHeight 15, 20 items, visibleCount 11 and firstIdx 9
			// give length 175, pagePos 78 and pageSize 96.
			final int pagePos = firstIdx * length / this.items.length;
			final int pageSize = this.visibleCount * length / this.items.length;

			g.setColor(0x000050A0);
			g.fillRect(currentX, currentY, 4, length);

			g.setColor(0x00FFFFFF);
			// The + 1 keeps the thumb at least one pixel high when pageSize rounds down to 0.
			g.fillRect(currentX, currentY + pagePos, 4, pageSize + 1);

		}
	}

	// ///////////////////////////////////////////////////////////////////////////
	// // Auxiliary methods
	// ///////////////////////////////////////////////////////////////////////////

	/**
	 * Wraps a string over several lines that all have a maximum size (according to
	 * the given width and font). Lines are broken at the last space; a word without
	 * a space is split where the line is full.
	 * @param body string which shall be wrapped
	 * @param lineWidth maximum line width
	 * @param font font which will be used to draw the text
	 * @return list of substrings of the body
	 */
	public static final String[] wrapText(final String body, final int lineWidth, final Font font)
	{
		final int bytesLen = body.length();
		// The initial capacity is a rough line count; a lineWidth of 0 would throw
		// ArithmeticException. An empty body returns an empty array.
		final Vector lines = new Vector(font.stringWidth(body) / lineWidth, 4);

		int nextByte = 0;
		int currentWidth = 0;
		int lineBeginning = 0;

		while (nextByte < bytesLen)
		{
			// walk inside the body until the full length of the line is used (plus 1 more char)
			while (currentWidth <= lineWidth)
			{
				// The walk stops one character past the width limit, at a '\n', or at the end of
				// the body.
				if ((nextByte >= bytesLen) || (body.charAt(nextByte) == '\n'))
				{
					break;
				}
				currentWidth += font.charWidth(body.charAt(nextByte));
				nextByte++;
			}

			// walk inside the body until a blank is detected but stop at linebreaks
			int lineEnd = nextByte;
			if (nextByte < bytesLen)
			{
				if (body.charAt(nextByte) != '\n')
				{
					// This backtracks to the last blank at or after lineBeginning. The blank
					// itself ends up on neither line.
					while (nextByte >= lineBeginning)
					{
						if (body.charAt(nextByte) == ' ')
						{
							break;
						}
						nextByte-- ;
					}
				}

				// At a '\n', nextByte points at it, so lineEnd = nextByte + 1 skips the break. Two
				// '\n' in a row give an empty line.
				if (nextByte >= lineBeginning)
				{
					// plus 1 => do not add trailing space to next line
					lineEnd = nextByte + 1;
				}
				else
				{
					// The cut lands at lineEnd, the position the width walk reached.
					nextByte = lineEnd; // no blank character -> split word, sorry
				}
			}
			// cut substring from the body and make it the next item in the rows:
			lines.addElement(lineBeginning == nextByte ? "" : body.substring(lineBeginning, nextByte));

			// jump to the next beginning of a line:
			nextByte = lineEnd;
			lineBeginning = nextByte;
			currentWidth = 0;

		}
		final String[] lineArr = new String[lines.size()];
		for (int i = 0; i < lineArr.length; i++ )
		{
			lineArr[i] = (String)lines.elementAt(i);
		}
		return lineArr;
	}

	/**
	 * The Command at parameter is added to the game screen's soft keys.
	 * In order to show the Command, the method repaints the soft key row.
	 * @param cmd Command to add.
	 */
	public final void addCommand(final Command cmd) {
		this.host.gameScreen.setCommand(cmd, false);
		// Repaints only the 18-pixel soft key strip that layoutList keeps free at the bottom.
		this.repaint(0, GameScreen.clipHeight - 16 - 2, GameScreen.clipWidth, 18);
	}
	
	/**
	 * The Command at parameter is removed from the game screen's soft keys.<br>
	 * The method repaints the soft key row.
	 * @param cmd Command to remove.
	 */
	public final void removeCommand(final Command cmd) {
		this.host.gameScreen.clearCommand(cmd, true);
		this.repaint(0, GameScreen.clipHeight - 16 - 2, GameScreen.clipWidth, 18);
	}

	/**
	 * Command listeners are not supported by ListCanvas; the listener is ignored.
	 * @param l ignored listener.
	 */
	public final void setCommandListener(final CommandListener l) {}
	
}
