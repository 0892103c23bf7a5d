/*
 * Shows short floating texts over the play area. Texts are queued with addText, then laid out as
 * one block by layoutTexts. Each line gets a pooled int[] slot from the owner, linked into
 * entries. Each frame, advance ages the entries, awards their score once, drifts them upward and
 * frees them when they expire; drawTexts paints the ones whose age is non-negative. Coordinates
 * are fixed point with 10 fractional bits. world is nulled by reset and must be set again before
 * layoutTexts, advance or drawTexts.
 */
import javax.microedition.lcdui.Graphics;

public final class TooltipLayer
{
	public GameScreen2 owner;
	public GameLogic world;

	// Each entry: [0] x, [1] y (both shifted left by 10), [2] age, [3] color, [4] reset to 0,
	// [6] event triggered once the age passes 0, [7] age at which the entry expires,
	// [8] moves-up flag, [9] slot index at the owner
	public ListNode entries = new ListNode();
	/**
	 * Holds up to ten queued texts; addText drops any beyond that.
	 */
	public String[] tooltips;
	public int tooltipCount;
	public int[] tooltipLengths;
	public boolean dirty;

	public TooltipLayer(GameScreen2 owner)
	{
		this.tooltips= new String[10];
		this.tooltipLengths= new int[10];
		this.owner= owner;
		reset();
	}
	
	public final void reset()
	{
		this.clearTooltips();
		this.tooltipCount= 0;
		this.world= null;
	}

	public final void clearTooltips()
	{
		// The next node is read before the slot is released, so releasing cannot break the walk.
		ListNode node= this.entries.first;
		while (null != node)
		{
			final int[] line= (int[])node.value;
			node= node.prev;
			this.owner.releaseSlot(line);
		}
		
		ListNode.reset(this.entries);
	}
	
	public final void release()
	{
		this.clearTooltips();
	}

	public final void addText(String text)
	{
		if (this.tooltipCount < this.tooltips.length)
		{
			this.tooltips[this.tooltipCount++]= text;
		}
	}

	/**
	 * offset delays the first appearance (the age starts at -offset); middleOffset is the score to
	 * add; endOffset is the expiry age.
	 */
	public final void layoutTexts(final int x, final int y, final int color, final int offset,
			final int middleOffset, final int endOffset, final boolean moveUp)
	{
		if (0 == this.tooltipCount)
		{
			return;
		}

		int width= 0;
		int height= 0;
		final int textHeight= GameScreen.plainFont.getHeight();
		for (int i= 0; i < this.tooltipCount; i++ )
		{
			this.tooltipLengths[i]= GameScreen.plainFont.stringWidth(this.tooltips[i]);
			if (this.tooltipLengths[i] > width)
			{
				width= this.tooltipLengths[i];
			}

			height+= textHeight;
		}

		// The block's centre is clamped so its half width stays inside the play width. For
		// example, width 40 gives a half width of 20480; x = 10000 becomes 20480, so the block
		// starts at 0.
		int xMod= x;
		if ((xMod - ((width >> 1) << 10)) < 0)
		{
			xMod= (width >> 1) << 10;
		}
		else if ((xMod + ((width >> 1) << 10)) > (this.world.playRect[1][0] << 10))
		{
			xMod= (this.world.playRect[1][0] << 10) - ((width >> 1) << 10);
		}

		int yMod= y;
		// Reserves extra room above the block, scaled by world.scale, which keeps the upward drift
		// on screen.
		final int endShift= endOffset * ((1 << 20) / this.world.scale);
		if ((yMod - ((height >> 1) << 10)) - endShift < 0)
		{
			yMod= ((height >> 1) << 10) + endShift;
		}
		else if ((yMod + ((height >> 1) << 10)) > (this.world.playRect[1][1] << 10))
		{
			yMod= (this.world.playRect[1][1] << 10) - ((height >> 1) << 10);
		}

		// Moves from the centre to the top-left corner. Each line is centred within the widest
		// one, then stacked downward.
		int xSlide= xMod - ((width >> 1) << 10);
		int ySlide= yMod - ((height >> 1) << 10);
		for (int i= 0; i < this.tooltipCount; i++ )
		{
			final int[] line;
			// When no slot is free, that line is skipped and the lines after it move up into its
			// place.
			if (null != (line= this.owner.acquireSlot()))
			{
				ListNode.insertLast(this.entries, this.owner.slots[line[9]], line);

				line[0]= xSlide + ((((width - this.tooltipLengths[i]) >> 1) << 10));
				line[1]= ySlide;
				line[2]= -(offset);
				line[3]= color;
				this.owner.slotNames[line[9]]= this.tooltips[i];
				line[4]= 0;
				line[6]= middleOffset;
				line[7]= endOffset;
				line[8]= moveUp ? 1 : 0;

				ySlide+= textHeight << 10;
			}
		}
		// Resets the queue so the next addText starts a new block.
		this.tooltipCount= 0;
	}
	public final void advance(final int deltaTime)
	{
		final int speed= 1024;

		ListNode node= this.entries.first;
		while (null != node)
		{
			final int[] line= (int[])node.value;
			node= node.prev;

			line[2]+= deltaTime;
			// Adds the score once, when the entry first becomes visible; zeroing it stops any
			// repeat.
			if ((line[2] > 0) && (line[6] > 0))
			{
				this.world.addScore(line[6], true);

				line[6]= 0;
			}

			if (line[2] < 0)
			{
				// not shown yet
			}
			else if (line[2] > line[7])
			{
				this.dirty= true;
				this.owner.releaseSlot(line);
			}
			else
			{
				this.dirty= true;

				// The upward drift grows with elapsed time and shrinks as world.scale grows.
				line[1]-= ((speed * deltaTime) << 10) / this.world.scale;
			}
		}
	}
	public final boolean advanceDirty(final int deltaTime)
	{
		// Reports whether any entry moved or expired in this step.
		this.dirty= false;
		this.advance(deltaTime);
		return this.dirty;
	}

	public final void drawTexts(final Graphics g)
	{
		ListNode node= this.entries.first;
		while (null != node)
		{
			final int[] line= (int[])node.value;
			node= node.prev;

			if (line[2] < 0)
			{
				// not shown yet
			}
			else
			{
				g.setColor(line[3]);

				// Saves the caller's clip and restores it after drawing, because the text is
				// clipped to the play area.
				final int clipX= g.getClipX();
				final int clipY= g.getClipY();
				final int clipW= g.getClipWidth();
				final int clipH= g.getClipHeight();
				g.setClip(this.world.playRect[0][0], this.world.playRect[0][1], this.world.playRect[1][0],
						this.world.playRect[1][1]);
				g.drawString(this.owner.slotNames[line[9]], line[0] >> 10, line[1] >> 10, Graphics.TOP | Graphics.LEFT);
				g.setClip(clipX, clipY, clipW, clipH);
			}
		}
	}
	public final void render(final Graphics g)
	{
		this.drawTexts(g);
	}
}
