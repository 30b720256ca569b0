/*
 * Renders one bound document node either as a scrolling list of form rows or, for a "textarea"
 * tag, as word-wrapped styled text, and turns key codes into selection moves, scrolling, attribute
 * updates and scheduled jobs. loadNode binds the node and must come before paint and handleKey.
 * paint fills rowHeight, visibleCount and contentHeight, which the key handlers then use for
 * scrolling. Row values come from each child's tag and attributes, and choices, text input and
 * selection are written back as the attributes "selected", "value" and "topItem". Rich text is
 * flattened once into textBuffer and spanInfo, and is redrawn from that cache on every paint until
 * loadNode clears it.
 */
package unnamed;

import com.elravan.mre.midp.MIDPMoblet;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Draws a document node's children as selectable form rows, or as wrapped rich text when the tag
 * is "textarea", and acts on keys.
 */
public final class FormScreen extends ListItem implements KeyHandler
{
	/**
	 * Pixel height of one list row, set by paint to one and a half line heights whenever
	 * visibleCount is recomputed; it is 0 until that first paint, so scrolling before it yields a
	 * scrollPosition of 0.
	 */
	private int rowHeight = 0;
	/**
	 * True while this screen lists the children of a choiceitem that had more than three choices;
	 * option rows then show no ">" marker, getPriority returns 528, and activating an option
	 * schedules a BackAction.
	 */
	public boolean optionsOpen = false;
	/**
	 * Pixels a textarea scrolls per key, one line height plus one, refreshed on every paint.
	 */
	private int scrollStep = 0;
	/**
	 * The native input opened by showTextInput; while it is non-null, the confirm keys copy its
	 * text back and return the display to the main canvas instead of leaving the screen.
	 */
	public TextBox textBox = null;
	/**
	 * Characters after which drawRichText may wrap a line; the break character stays on the
	 * earlier line.
	 */
	public final char wordBreakChars[] =
	{
		' ', '.', ';', '-', ':', '/', '?', '!'
	};
	/**
	 * Document position of the bound node, captured in loadNode; the first visible row is saved on
	 * this node as "topItem".
	 */
	public int cursorNode = -1;
	/**
	 * Height of the area drawRichText fills with the background colour before drawing text; this
	 * class only reads it.
	 */
	public int textAreaHeight = 0;
	/**
	 * All character data of the rich text's text nodes, joined end to end, with spare capacity;
	 * null means drawRichText must rebuild it.
	 */
	public char[] textBuffer = null;
	// spans of three ints each: buffer offset, length, style flags
	public int[] spanInfo = null;
	/**
	 * Number of ints used in spanInfo, not the number of spans; each span takes three.
	 */
	public int spanCount = 0;

	/**
	 * Clears selection, row list and scroll state, and sets visibleCount to -1 so the next paint
	 * recomputes the layout; called before leaving the screen or reusing it for a choice list.
	 */
	private synchronized void reset()
	{
		super.selectedIndex = -1;
		super.childIndices = null;
		super.visibleCount = -1;
		this.optionsOpen = false;
		super.scrollPosition = 0;
		super.firstVisible = -1;
	}

	/**
	 * Draws either the form rows or the rich text, then the scrollbar. Any Throwable is caught and
	 * only its message printed, so a failing node leaves a partly drawn frame instead of breaking
	 * the canvas.
	 */
	public final synchronized void paint(Graphics g)
	{
		try
		{
			if (super.childIndices == null)
				return;

			// When rows start below the top but no pixel offset is set yet, the offset is derived
			// from them: firstVisible 3 with rowHeight 24 gives -72.
			if ((super.scrollPosition == 0) && (super.firstVisible != -1))
				super.scrollPosition = (-super.firstVisible * this.rowHeight);

			g.setClip(0, 0, ListItem.width, ListItem.height);

			int fontHeight = FontUtil.getLineHeight();

			// A visibleCount of -1 marks the layout as stale, on first paint or after reset; row
			// size and row count are then recomputed.
			if (super.visibleCount == -1)
			{
				this.rowHeight = (fontHeight + fontHeight / 2);
				// Rows that fit below the banner, the title and one extra line: height 320, 40
				// pixels of banner and title and a 16 pixel line leave 264, and 264 / 24 gives 11
				// rows.
				super.visibleCount = Math.abs((ListItem.height - (MIDPMoblet.getInstance().getMainCanvas().getBannerHeight() + MIDPMoblet.getInstance().getMainCanvas().getTitleHeight() + FontUtil.getLineHeight())) / this.rowHeight);
				// Pulls the first row back so the last page is full: 20 children, firstVisible 15
				// and 11 visible rows give firstVisible 9; fewer children than rows clamp it to 0.
				if (super.childIndices.length - super.firstVisible < super.visibleCount)
				{
					super.firstVisible = (super.childIndices.length - super.visibleCount);
					if (super.firstVisible < 0)
						super.firstVisible = 0;
				}
			}

			if (super.selectedIndex > super.firstVisible + super.visibleCount)
				super.selectedIndex = super.visibleCount;

			paintBackground(g);

			this.scrollStep = (FontUtil.getLineHeight() + 1);
			if (!super.tagName.equals("textarea"))
			{
				// With no first row chosen there is nothing to place, and the frame is left with
				// background only and no scrollbar.
				if (super.firstVisible == -1)
					return;

				g.setFont(FontUtil.boldFont);
				// The loop bound is inclusive, so one row beyond visibleCount is drawn when the
				// list is long enough; the length check stops it at the end of the list.
				int last = super.firstVisible + super.visibleCount;
				super.contentHeight = 0;
				for (int i = super.firstVisible; i <= last; i++)
				{
					if (i >= super.childIndices.length)
						break;

					int ci = super.childIndices[i];
					String name = super.document.getTagName(ci);

					String itemLabel = super.document.getAttribute("label");
					String iconRef = super.document.getAttribute("icon");
					String activeIconRef = super.document.getAttribute("activeicon");

					// Rows are placed relative to the first visible one, which sits at y 0, with
					// each following row rowHeight lower.
					int yPos = (i - super.firstVisible) * this.rowHeight;

					int contentWidth = MIDPMoblet.getInstance().getMainCanvas().getWidth();
					boolean selected = super.selectedIndex == i;
					// The selected row swaps to its "activeicon" when one is given.
					if ((selected) && (activeIconRef != null))
						iconRef = activeIconRef;

					AnimatedImage icon = null;
					if (iconRef != null)
						icon = AnimatedImage.load(iconRef);

					String value = null;
					boolean bold = false;

					// The right-hand value depends on the child's tag; tags not listed here get no
					// value and show only a label.
					if (name.equals("choiceitem"))
					{
						bold = true;

						// Shows the label of the first child marked selected="true"; when none is
						// marked, the first child is marked here, so painting also writes to the
						// document.
						int[] subChildren = super.document.getChildren(ci);
						int selectedChildIndex = -1;
						for (int ii = 0; ii < subChildren.length; ii++)
						{
							int c = subChildren[ii];
							String selectedAttr = super.document.getAttribute(c, "selected");
							if ((selectedAttr != null) && (selectedAttr.equals("true")))
							{
								selectedChildIndex = c;
								break;
							}
						}

						if ((selectedChildIndex == -1) && (subChildren.length > 0))
						{
							selectedChildIndex = subChildren[0];
							super.document.setAttribute(selectedChildIndex, "selected", "true");
						}
						if (selectedChildIndex != -1)
							value = super.document.getAttribute(selectedChildIndex, "label");
					}
					else if (name.equals("textitem"))
					{
						value = super.document.getAttribute(ci, "value");
					}
					else if (name.equals("actionitem"))
					{
						value = ">";
					}
					else if (name.equals("option"))
					{
						// Inside an open choice list the option rows show no marker.
						if (!this.optionsOpen)
							value = ">";
					}
					else if (name.equals("textinputitem"))
					{
						bold = true;
						value = super.document.getAttribute(ci, "value");

						String constraints = super.document.getAttribute(ci, "constraint");
						// Password values are masked with one asterisk per character, so "abc" is
						// shown as "***".
						if ((constraints != null) && (constraints.equals("password")))
						{
							if (value != null)
							{
								int len = value.length();
								value = "";
								for (int ii = 0; ii < len; ii++)
									value = value + "*";
							}
						}

					}
					else if (name.equals("datepickeritem"))
					{
						bold = true;
						value = super.document.getAttribute(ci, "value");
					}

					try
					{
						// The scrollbar width is taken off the row only when needsScrollbar
						// reports one; a failure on one row is printed and the remaining rows
						// still draw.
						drawItem(g, itemLabel, value, icon, selected, bold, yPos, needsScrollbar() ? contentWidth - super.scrollbarWidth : contentWidth);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
				// Full list height for the scrollbar, counting every child and not only the drawn
				// ones.
				super.contentHeight = (super.childIndices.length * this.rowHeight);
			}
			else
			{
				// Text starts a quarter line below the top plus the negative scroll offset,
				// clamped so it never starts lower than that quarter line.
				int yPos = fontHeight / 4 + super.scrollPosition;
				if (yPos > fontHeight / 4)
					yPos = fontHeight / 4;
				super.contentHeight = 0;
				// Content height is the height of the drawn text plus half a scroll step of
				// margin.
				super.contentHeight += drawRichText(g, ListItem.width - super.scrollbarWidth, yPos, super.itemIndex, super.document) + this.scrollStep / 2;
			}

			paintScrollbar(g);
		}
		catch (Throwable t)
		{
			System.out.println(t.getMessage());
		}
	}

	/**
	 * Binds the screen to node i of d and clears the rich-text cache and content height so the
	 * next paint rebuilds them; select and the read of d.index run under d's lock so the captured
	 * cursor belongs to this call.
	 */
	public final synchronized void loadNode(int i, Document d)
	{
		super.bind(i, d);
		synchronized (d)
		{
			d.select(i);
			this.cursorNode = d.index;
		}
		super.contentHeight = 0;
		this.textBuffer = null;
		this.spanCount = 0;
	}

	/**
	 * Maps a key code to an action. Textarea screens only scroll or go back; list screens move the
	 * selection, confirm an open text box or activate the selected row. Keys are ignored while
	 * ScreenCanvas reports a forced refresh.
	 */
	public final void handleKey(int key)
	{
		if (ScreenCanvas.isForceRefresh())
			return;

		// Document index of the selected child, or -1 when there are no children.
		int selectedItemIndex = getSelectedIndex();

		if (super.tagName.equals("textarea"))
		{
			handleTextAreaKey(key);
			return;
		}

		switch (key)
		{
		// Key code 211 moves the selection one row further, scrolls one row once the selection
		// leaves the visible window, then repaints.
		case 211:
			if (super.selectedIndex < super.childIndices.length - 1)
			{
				ListItem.resetMarqueeOffset();
				super.selectedIndex += 1;
				if (!isSelectedVisible())
					super.firstVisible += 1;
				// The scroll offset follows the first visible row in whole rows: firstVisible 4
				// and rowHeight 24 give -96.
				super.scrollPosition = (-super.firstVisible * this.rowHeight);
				MIDPMoblet.getInstance().getMainCanvas().repaintLater(0);
			}
			break;
		// Key code 210 moves the selection one row back, scrolling back one row while firstVisible
		// is above 0.
		case 210:
			if (super.selectedIndex > 0)
			{
				ListItem.resetMarqueeOffset();
				if (super.selectedIndex > 0)
					super.selectedIndex -= 1;
				if ((!isSelectedVisible()) && (super.firstVisible > 0))
					super.firstVisible -= 1;
				super.scrollPosition = (-super.firstVisible * this.rowHeight);
				MIDPMoblet.getInstance().getMainCanvas().repaintLater(0);
			}
			break;
		// These four codes confirm. An open text box is closed first, and its text is saved unless
		// the code is 512, which leaves the value unchanged.
		case 13:
		case 212:
		case 512:
		case 1024:
			if (this.textBox != null)
			{
				Display display = MIDPMoblet.getInstance().getDisplay();
				display.setCurrent(MIDPMoblet.getInstance().getMainCanvas());
				if (key != 512)
				{
					String newValue = this.textBox.getString();
					super.document.setAttribute(selectedItemIndex, "value", newValue);
				}
			}
			stopMarquee();

			// With a single history entry the key does nothing further, once the text box is let go.
			if (MIDPMoblet.getInstance().getMainCanvas().historyCount == 1)
			{
				this.textBox = null;
				return;
			}

			// The selected row is marked before leaving, and unless an option list is open, the
			// first visible row is stored on the bound node as "topItem".
			if (super.childIndices.length > 0)
			{
				String selectedElementName = super.document.getTagName(selectedItemIndex);
				if ((selectedElementName.equals("actionitem")) || (selectedElementName.equals("choiceitem")) || (selectedElementName.equals("textinputitem")) || (selectedElementName.equals("datepickeritem")) || (selectedElementName.equals("textitem")) || ((selectedElementName.equals("option")) && (!this.optionsOpen)))
					setSelected(super.childIndices[super.selectedIndex]);

				if ((!selectedElementName.equals("option")) || (!this.optionsOpen))
					super.document.setAttribute(this.cursorNode, "topItem", new Integer(super.firstVisible).toString());
			}

			// The screen is left only when no text box was open; closing a text box just returns
			// to this form.
			if (this.textBox == null)
			{
				reset();
				JobScheduler.schedule(new BackAction());
			}
			this.textBox = null;
			break;
		// These codes activate the selected row: the first visible row is stored and the row is
		// marked selected before the action for its tag runs.
		case 16:
		case 64:
		case 213:
		case 256:
			stopMarquee();
			ListItem.resetMarqueeOffset();
			String selectedElementName = super.document.getTagName(selectedItemIndex);
			super.document.setAttribute(this.cursorNode, "topItem", new Integer(super.firstVisible).toString());
			int selectedItem = super.childIndices[super.selectedIndex];
			setSelected(selectedItem);
			if (selectedElementName.equals("choiceitem"))
			{
				int[] subChildren = super.document.getChildren(selectedItemIndex);
				int childCount = subChildren.length;
				// More than three choices open a separate choice list: this same screen is reset,
				// reloaded with the choiceitem node, and scheduled as a screen through
				// ActionHandler with optionsOpen set.
				if (childCount > 3)
				{
					super.document.getAttribute(selectedItemIndex, "id");
					reset();
					this.optionsOpen = true;
					loadNode(selectedItemIndex, super.document);
					// The forced refresh flag also makes handleKey ignore keys until it is
					// cleared.
					ScreenCanvas.setForceRefresh(true);
					JobScheduler.schedule(new ActionHandler(this, 1));
				}
				else
				{
					// advance the selection to the next choice, wrapping around
					for (int j = 0; j < childCount; j++)
					{
						int choice = subChildren[j];
						String selectedAttr = super.document.getAttribute(choice, "selected");
						boolean isSelected = false;
						if ((selectedAttr != null) && (selectedAttr.equals("true")))
							isSelected = true;
						if (isSelected)
						{
							super.document.setAttribute(choice, "selected", "false");
							// With three choices and the third selected, j becomes 3, wraps to 0,
							// and the first choice is marked.
							j++;
							if (j == childCount)
								j = 0;
							choice = subChildren[j];
							super.document.setAttribute(choice, "selected", "true");
							MIDPMoblet.getInstance().getMainCanvas().repaintLater(0);
							return;
						}
						// With none marked, paint shows the first choice, so the second is marked
						// next; a single choice marks itself.
						if (j == childCount - 1)
						{
							choice = subChildren[1 % childCount];
							super.document.setAttribute(choice, "selected", "true");
							MIDPMoblet.getInstance().getMainCanvas().repaintLater(0);
						}
					}
				}
			}
			else if (selectedElementName.equals("actionitem"))
			{
				// The "wipe" attribute picks the transition: "right" gives 2, "none" gives 0, and
				// any other or absent value gives 1.
				int transition = 1;
				String wipeDirection = super.document.getAttribute(selectedItemIndex, "wipe");
				if (wipeDirection != null)
				{
					if (wipeDirection.equals("right"))
						transition = 2;
					else if (wipeDirection.equals("none"))
						transition = 0;
					else
						transition = 1;
				}
				ScreenCanvas.setForceRefresh(true);
				JobScheduler.schedule(new ActionHandler(selectedItemIndex, super.document, transition));
			}
			else if (selectedElementName.equals("option"))
			{
				// In an open choice list, the option was already marked selected above, so closing
				// the list is all that remains.
				if (this.optionsOpen)
				{
					MIDPMoblet.getInstance().getMainCanvas().repaintLater(0);
					JobScheduler.schedule(new BackAction());
				}
				else
				{
					// Same wipe mapping as for action items.
					int transition = 1;
					String wipeDirection = super.document.getAttribute(selectedItemIndex, "wipe");
					if (wipeDirection != null)
					{
						if (wipeDirection.equals("right"))
							transition = 2;
						else if (wipeDirection.equals("none"))
							transition = 0;
						else
							transition = 1;
					}
					ScreenCanvas.setForceRefresh(true);
					JobScheduler.schedule(new ActionHandler(selectedItem, super.document, transition));
				}
			}
			else if (selectedElementName.equals("textinputitem"))
			{
				showTextInput(selectedItemIndex);
			}
			else if (selectedElementName.equals("datepickeritem"))
			{
				// The current "value" is passed as text; a missing value becomes the string "null"
				// through the concatenation. loadState then binds the calendar to this item.
				CalendarView calView = new CalendarView("" + super.document.getAttribute(selectedItemIndex, "value"));
				calView.loadState(selectedItemIndex, super.document);

				ScreenCanvas.setForceRefresh(true);
				JobScheduler.schedule(new ActionHandler(calView, 1));
			}
		}
	}

	/**
	 * Opens a native TextBox for a text input item, prefilled with its value and titled with its
	 * label, and makes it current; its done and cancel commands are reported to the ScreenCanvas
	 * instance.
	 */
	private TextBox showTextInput(int index)
	{
		super.document.getAttribute(index, "mode");
		String value = super.document.getAttribute(index, "value");
		String message = super.document.getAttribute(index, "label");
		String constraintStr = super.document.getAttribute(index, "constraint");
		String maxLengthStr = super.document.getAttribute(index, "length");

		if (value == null)
			value = "";
		if (message == null)
			message = "";

		// The "constraint" attribute maps to a TextField constraint; unknown or absent values
		// allow any text.
		int type = TextField.ANY;
		if (constraintStr != null)
			if (constraintStr.equals("numeric"))
				type = TextField.NUMERIC;
			else if (constraintStr.equals("password"))
				type = TextField.PASSWORD;
			else if (constraintStr.equals("url"))
				type = TextField.URL;
			else if (constraintStr.equals("phonenumber"))
				type = TextField.PHONENUMBER;
			else if (constraintStr.equals("email"))
				type = TextField.EMAILADDR;

		// The maximum length defaults to 100 and stays there when "length" is not a valid integer;
		// a zero or negative value makes the TextBox constructor throw IllegalArgumentException.
		int maxLength = 100;
		if (maxLengthStr != null)
			try
			{
				maxLength = Integer.parseInt(maxLengthStr);
			}
			catch (NumberFormatException e)
			{
				// keep the default length
			}

		TextBox textBox = new TextBox(message, value, maxLength, type);
		textBox.addCommand(ScreenCanvas.doneCommand);
		textBox.addCommand(ScreenCanvas.cancelCommand);
		textBox.setCommandListener(ScreenCanvas.getInstance());
		MIDPMoblet.getInstance().getDisplay().setCurrent(textBox);
		this.textBox = textBox;
		return textBox;
	}

	/**
	 * Scrolls the rich text one scrollStep per key and leaves the screen on key code 212 or 1024.
	 */
	private void handleTextAreaKey(int key)
	{
		ScreenCanvas canvas = MIDPMoblet.getInstance().getMainCanvas();
		switch (key)
		{
		case 212:
		case 1024:
			JobScheduler.schedule(new BackAction());
			break;
		case 210:
			// Scrolling back stops at offset 0, the top of the text.
			if (super.scrollPosition < 0)
			{
				super.scrollPosition += this.scrollStep;
				canvas.repaintLater(0);
			}
			break;
		case 211:
			// Scrolling forward continues while the text still reaches past the visible height:
			// content 400, visible 260 and offset -130 give 270 > 260, so one more step is taken.
			int height = canvas.getHeight() - canvas.getBannerHeight() - canvas.getTitleHeight();
			if (super.scrollPosition + super.contentHeight > height)
			{
				super.scrollPosition -= this.scrollStep;
				canvas.repaintLater(0);
			}
		}
	}

	/**
	 * Returns 528 while a choice list is open, and 0 with nothing selected or an unlisted tag.
	 * Otherwise it returns 64 or 16 by row kind when MIDPMoblet reports triple menus, and 0
	 * without them.
	 */
	public final int getPriority()
	{
		if (this.optionsOpen)
			return 528;
		int selectedIndex = getSelectedIndex();
		if (selectedIndex == -1)
			return 0;

		String selectedElementName = super.document.getTagName(selectedIndex);
		int result = -1;

		if (selectedElementName.equals("choiceitem"))
			result = 1;
		if (selectedElementName.equals("actionitem"))
			result = 5;
		if (selectedElementName.equals("textinputitem"))
			result = 6;
		if (selectedElementName.equals("datepickeritem"))
			result = 7;
		if (selectedElementName.equals("option"))
			result = 8;

		switch (result)
		{
		default:
			return 0;
		case 1:
		case 6:
		case 7:
			// Without triple menus this case falls through to the next check, which also fails, so
			// the result is 0.
			if (MIDPMoblet.getInstance().isTripleMenus())
				return 64;
		case 5:
		case 8:
			if (MIDPMoblet.getInstance().isTripleMenus())
				return 16;
		}
		return 0;
	}

	/**
	 * Draws one row: the highlight, an optional icon, the label from the left and the value
	 * aligned right, sharing the width when both do not fit. Returns the icon-adjusted row height
	 * plus one line height.
	 */
	private int drawItem(Graphics g, String label, String value, AnimatedImage icon, boolean selected, boolean bold, int yOffset, int width)
	{
		int padding = 4;
		Font font = g.getFont();
		int height = font.getHeight();
		// This local row height is raised to the icon's height when that is taller and centres the
		// icon; the highlight still uses the rowHeight field.
		int rowHeight = height + height / 2;
		int textY = height / 4 + yOffset;
		int iconHeight = 0;
		if ((icon != null) && ((iconHeight = icon.getFrameHeight()) > rowHeight))
			rowHeight = iconHeight;

		if (selected)
		{
			g.setColor(styleSheet.getColor("activebackground"));
			FontUtil.fillGradientRect(g, 0, yOffset, width, this.rowHeight, true);
		}

		int contentWidth = width - 5;
		int labelX = padding;
		int textWidth = 0;

		if (icon != null)
		{
			int w = drawIcon(g, icon, padding, yOffset + (rowHeight - iconHeight) / 2);
			labelX += w + padding;
		}

		int labelWidth = 0;
		if ((label != null) && (!label.equals("")))
			labelWidth = g.getFont().stringWidth(label);

		// Bold values are measured in the current font plus the "[]" added around them; other
		// values in the bold font plus padding.
		if (bold)
		{
			textWidth = g.getFont().stringWidth(value != null ? value : " ");
			textWidth += g.getFont().stringWidth("[]");
		}
		else
		{
			textWidth = FontUtil.boldFont.stringWidth(value != null ? value : " ");
			textWidth += padding + 1;
		}

		// When label and value do not fit, the space is split: a short value lets the label take
		// the rest, a short label lets the value take the rest, otherwise each gets half. With 200
		// pixels and a 40 pixel value, halfSpace is 100 and the label gets 160.
		int remainingSpace = contentWidth - labelX;
		if (labelWidth + textWidth > remainingSpace)
		{
			int halfSpace = remainingSpace / 2;
			if (textWidth < halfSpace)
			{
				labelWidth = halfSpace + (halfSpace - textWidth);
				if (bold)
					value = value != null ? "[" + value + "]" : "[ ]";
			}
			else if (labelWidth < halfSpace)
			{
				textWidth = halfSpace + (halfSpace - labelWidth);
				value = truncateText(g, value, textWidth, bold);
			}
			else
			{
				labelWidth = halfSpace;
				textWidth = halfSpace;
				value = truncateText(g, value, textWidth, bold);
			}
		}
		else if (bold)
		{
			value = value != null ? "[" + value + "]" : "[ ]";
		}

		if (bold)
			g.setFont(FontUtil.boldFont);

		g.setColor(styleSheet.getColor(selected ? "activeforeground" : "foreground"));

		// drawLabel reports whether it drew a marquee, which schedules a repaint in 300 ms while
		// marqueeActive is false and the canvas has no screens.
		boolean marquee = drawLabel(g, labelX, textY, labelWidth, label, selected);

		if (value != null)
		{
			if (bold)
				g.setFont(FontUtil.plainFont);
			// The value ends at contentWidth.
			g.drawString(value, contentWidth, textY, Graphics.TOP | Graphics.RIGHT);
			if (bold)
				g.setFont(FontUtil.boldFont);
		}

		if ((marquee) && (!marqueeActive) && (!MIDPMoblet.getInstance().getMainCanvas().hasScreens()))
			MIDPMoblet.getInstance().getMainCanvas().repaintLater(300);

		return rowHeight + height;
	}

	/**
	 * Drops characters from the end until the prefix plus the ellipsis fits width, then appends
	 * "..." (inside brackets when bold); at least one character is always removed.
	 */
	private static String truncateText(Graphics g, String source, int width, boolean bold)
	{
		if (source == null)
			return null;

		String ellipsis = bold ? "[...]" : "...";
		int ellipsisWidth = g.getFont().stringWidth(ellipsis);
		int len = source.length();

		do
		{
			len--;
		}
		while (g.getFont().stringWidth(source.substring(0, len)) > width - ellipsisWidth);

		if (bold)
			return "[" + source.substring(0, len) + "...]";
		return source.substring(0, len) + "...";
	}

	/**
	 * Draws the label at x within width. A selected label that is too wide is drawn as a marquee
	 * while ScreenCanvas.screenDrawing is set, and true is returned; otherwise an overlong label
	 * is clipped and followed by "...".
	 */
	private boolean drawLabel(Graphics g, int x, int yOffset, int width, String label, boolean selected)
	{
		if ((label != null) && (label.length() > 0))
		{
			int len = g.getFont().stringWidth(label);

			if ((selected) && (len > width) && (ScreenCanvas.screenDrawing))
			{
				drawMarquee(g, label, x, yOffset, width, false);
				return true;
			}

			if (len > width)
			{
				// The clip is saved and restored so the value and later rows keep the full row
				// clip.
				int oldX = g.getClipX();
				int oldY = g.getClipY();
				int oldWidth = g.getClipWidth();
				int oldHeight = g.getClipHeight();

				int ellipsisWidth = g.getFont().stringWidth("...");
				g.setClip(x, yOffset, width - ellipsisWidth, g.getFont().getHeight());

				g.drawString(label, x, yOffset, Graphics.TOP | Graphics.LEFT);
				g.setClip(oldX, oldY, oldWidth, oldHeight);

				// The dots start two pixels past where the clipped text ends.
				g.drawString("...", x + width - ellipsisWidth + 2, yOffset, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				g.drawString(label, x, yOffset, Graphics.TOP | Graphics.LEFT);
			}
		}
		return false;
	}

	/**
	 * Calls icon.draw(g, 0) with the origin translated to x, y, then undoes the translation;
	 * returns the frame width, or 0 for no icon or on a runtime error.
	 */
	private static int drawIcon(Graphics g, AnimatedImage icon, int x, int y)
	{
		try
		{
			if (icon == null)
				return 0;

			int w = icon.getFrameWidth();
			g.translate(x, y);
			icon.draw(g, 0);
			g.translate(-x, -y);
			return w;
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
		}return 0;
	}

	/**
	 * Maps the selected row number to its document index, or -1 when there are no children.
	 */
	private int getSelectedIndex()
	{
		if ((super.childIndices == null) || (super.childIndices.length == 0))
			return -1;
		return super.childIndices[super.selectedIndex];
	}

	/**
	 * Clears the first child found marked selected, then marks index.
	 */
	private void setSelected(int index)
	{
		int currSelectedIndex = findSelectedItem();
		if (currSelectedIndex != -1)
			super.document.setAttribute(currSelectedIndex, "selected", "false");
		super.document.setAttribute(index, "selected", "true");
	}

	/**
	 * Linear scan for the first child whose "selected" attribute is "true", or -1 if there is
	 * none.
	 */
	private int findSelectedItem()
	{
		for (int i = 0; i < super.childIndices.length; i++)
		{
			int index = super.childIndices[i];
			String val = super.document.getAttribute(index, "selected");
			if ((val != null) && (val.equals("true")))
				return index;
		}
		return -1;
	}

	/**
	 * On first use, flattens the markup of the node, or of its "source" binding, into textBuffer
	 * and spanInfo; then draws the spans with wrapping and returns the height: line count plus
	 * two, times the default font height.
	 */
	private int drawRichText(Graphics g, int width, int startY, int thisNode, Document doc)
	{
		if (this.textBuffer == null)
		{
			// Starts with 500 chars and 200 ints; both grow to twice the needed size on demand.
			this.textBuffer = new char[500];

			if (this.spanInfo == null)
				this.spanInfo = new int[200];
			synchronized (doc)
			{
				doc.select(thisNode);

				// A "source" binding redirects to another node, possibly in the binding's own
				// document, taken from its first resolved IndexedValue.
				Binding srcBinding = doc.findBinding("source");

				int sourceNode = thisNode;
				if (srcBinding != null)
				{
					Object[] results = srcBinding.resolve(doc);

					if ((results != null) && (results.length >= 1))
					{
						Object source = results[0];
						if ((source != null) && ((source instanceof IndexedValue)))
							sourceNode = ((IndexedValue) source).index;
					}
					doc = srcBinding.document;
				}

				doc.select(sourceNode);
				// style flags: 1 bold, 2 italic, 4 underline, 8 center, 16 line break
				int state = 0;

				int textBufferWrite = 0;

				// The walk starts at the source node and ends when that node's end tag comes back
				// or the position drops below it.
				int startNode = doc.index;

				boolean hasText = false;
				boolean breakFlag = false;

				int nodeType = 0;

				boolean goBold = false;
				boolean goItalic = false;
				boolean goUnderline = false;
				boolean goCenter = false;
				boolean newLine = false;

				boolean pushSpan = false;

				int p;
				do
				{
					pushSpan = false;

					// Flags are unpacked from state at the top of each pass, so a tag changes them
					// only through the state packed below.
					goBold = (state & 0x1) / 1 == 1;
					goItalic = (state & 0x2) / 2 == 1;
					goUnderline = (state & 0x4) / 4 == 1;
					goCenter = (state & 0x8) / 8 == 1;

					newLine = (state & 0x10) / 16 == 1;

					// The returned kind picks the branch: in kind 2 a tag name switches a style
					// on, in kind 3 it switches it off, and kind 4 supplies text.
					nodeType = doc.prepare();
					p = doc.index;
					if ((p == startNode) && (nodeType == 3))
						break;

					switch (nodeType)
					{
					case 2:
						String name = doc.getName();
						// A br after a closed br with no text between emits an empty span that
						// carries only the line-break flag, giving a blank line.
						if (name.equals("br"))
						{
							newLine = true;
							if (breakFlag)
							{
								// Three ints are written here, so room for three is made first.
								this.spanInfo = growIntArray(this.spanInfo, this.spanCount + 3);
								this.spanInfo[(this.spanCount++)] = 0;
								this.spanInfo[(this.spanCount++)] = 0;
								state = (goBold ? 1 : 0) + (goItalic ? 2 : 0) + (goUnderline ? 4 : 0) + (goCenter ? 8 : 0) + 16;

								state &= 16;
								this.spanInfo[(this.spanCount++)] = state;
								breakFlag = false;
								continue;
							}
						}
						else if (name.equals("b"))
						{
							goBold = true;
							// A style tag right after a closed br also starts a new line.
							if (breakFlag)
							{
								newLine = true;
								breakFlag = false;
							}
						}
						else if (name.equals("i"))
						{
							goItalic = true;
							if (breakFlag)
							{
								newLine = true;
								breakFlag = false;
							}
						}
						else if (name.equals("u"))
						{
							goUnderline = true;
							if (breakFlag)
							{
								newLine = true;
								breakFlag = false;
							}
						}
						else if (name.equals("center"))
						{
							goCenter = true;
							if (breakFlag)
							{
								newLine = true;
								breakFlag = false;
							}
						}
						break;
					case 3:
						String endName = doc.getName();
						// A closed br sets breakFlag so that a following br or style tag knows no
						// text came between.
						if (endName.equals("br"))
						{
							newLine = true;
							breakFlag = true;
						}
						else if (endName.equals("b"))
						{
							goBold = false;
						}
						else if (endName.equals("i"))
						{
							goItalic = false;
						}
						else if (endName.equals("u"))
						{
							goUnderline = false;
						}
						else if (endName.equals("center"))
						{
							goCenter = false;
						}
						break;
					case 4:
						// Each text node becomes a span of buffer offset and length; its style int
						// is appended after the state is packed below.
						hasText = true;
						breakFlag = false;

						char[] newData = doc.getText().toCharArray();

						this.spanInfo = growIntArray(this.spanInfo, this.spanCount + 2);
						this.spanInfo[(this.spanCount++)] = textBufferWrite;
						this.spanInfo[(this.spanCount++)] = newData.length;

						this.textBuffer = growCharArray(this.textBuffer, textBufferWrite + newData.length);
						System.arraycopy(newData, 0, this.textBuffer, textBufferWrite, newData.length);

						textBufferWrite += newData.length;

						pushSpan = true;
					}

					// Packs the flags: bold and underline together with a line break give 1 + 4 +
					// 16 = 21.
					state = (goBold ? 1 : 0) + (goItalic ? 2 : 0) + (goUnderline ? 4 : 0) + (goCenter ? 8 : 0) + (newLine ? 16 : 0);

					if (pushSpan)
					{
						this.spanInfo = growIntArray(this.spanInfo, this.spanCount + 1);
						this.spanInfo[(this.spanCount++)] = state;
					}
					else if (!breakFlag)
					{
						if (!hasText)
						{
							this.spanInfo = growIntArray(this.spanInfo, this.spanCount + 3);
							this.spanInfo[(this.spanCount++)] = textBufferWrite;
							this.spanInfo[(this.spanCount++)] = 0;
							this.spanInfo[(this.spanCount++)] = state;
						}
						else {
							this.spanInfo[(this.spanCount - 1)] = state;
						}
					}
					else {
						this.spanInfo[(this.spanCount - 1)] = state;
					}

					// After a line break the next pass starts with every flag cleared.
					if (newLine)
					{
						state = (goBold ? 1 : 0) + (goItalic ? 2 : 0) + (goUnderline ? 4 : 0) + (goCenter ? 8 : 0) + 0;

						state &= 16;
					}
				}
				while (p >= startNode);
			}

		}

		// Counts wrapped and explicit line breaks; the returned height is based on it.
		int lineCount = 0;

		Font oldFont = g.getFont();
		g.setFont(FontUtil.plainFont);
		if (this.textBuffer != null)
		{
			int lineHeight = Font.getDefaultFont().getHeight();

			// Fills textAreaHeight pixels of background, 8 pixels narrower than width.
			g.setColor(styleSheet.getColor("background"));
			g.fillRect(0, 0, width - 8, this.textAreaHeight);

			g.setColor(styleSheet.getColor("foreground"));

			int index = 0;
			// characters already placed on the current line
			int lineChars = 0;
			// characters of the current span already drawn
			int spanOffset = 0;
			// Each line starts 4 pixels in from the left.
			int start = 4;

			boolean wrapLine = false;
			while (index < this.spanCount)
			{
				// Each span is three ints. Its flags set the font for the spans after it, so an
				// empty span from a start tag switches the font before that tag's text.
				int bufferOffset = this.spanInfo[(index++)];
				int textLength = this.spanInfo[(index++)];
				int spanState = this.spanInfo[(index++)];

				for (int textCount = textLength; textCount > 0; textCount = textLength - spanOffset)
				{
					int drawStart = bufferOffset + spanOffset;
					int drawLength = textCount;
					int textWidth = g.getFont().charsWidth(this.textBuffer, bufferOffset + spanOffset, textCount);
					// Text that overruns width is cut at the last break character that still fits;
					// failing that, it moves to a new line, or is cut to the characters that fit.
					if (start + textWidth > width)
					{
						// find the longest prefix ending at a break character that still fits
						int fitLength = 0;
						while (true)
						{
							int endPos = -1;
							// Scans from the current fit for the next break character; endPos
							// includes the break character itself.
							for (int skipCount = fitLength; skipCount <= textCount; skipCount++)
							{
								char c = this.textBuffer[bufferOffset + spanOffset + skipCount];
								for (int j = 0; j < this.wordBreakChars.length; j++)
								{
									if (c == this.wordBreakChars[j])
									{
										endPos = skipCount + 1;
										break;
									}
								}
								if (endPos > -1)
									break;
							}
							if (endPos > -1)
							{
								int fitWidth = g.getFont().charsWidth(this.textBuffer, bufferOffset + spanOffset, endPos);
								// A longer prefix is accepted only while it strictly fits, and the
								// search goes on past it: "one two three" may end at "one " and
								// then at "one two ".
								if (start + fitWidth < width)
								{
									textWidth = fitWidth;
									fitLength = endPos;
									continue;
								}
							}
							if (fitLength == 0)
							{
								// When no break point fits and the line already holds text, the
								// line wraps and the whole remainder is retried on the next line.
								if (lineChars > 0)
								{
									textCount = 0;
									wrapLine = true;
									break;
								}
								// On an empty line, characters are dropped from the end until the
								// rest fits, so a word wider than the line is split.
								do
								{
									if (--textCount > 0)
									{
										drawStart = bufferOffset + spanOffset;
										drawLength = textCount;
										textWidth = g.getFont().charsWidth(this.textBuffer, drawStart, drawLength);
									}
									else
									{
										drawStart = 0;
										drawLength = 0;
										textWidth = 0;
									}
								}
								while (start + textWidth > width);
								wrapLine = true;
								break;
							}
							textCount = fitLength;
							drawStart = bufferOffset + spanOffset;
							drawLength = textCount;
							wrapLine = true;
							break;
						}
					}

					// Only text that fits and is not empty is drawn; start then advances by its
					// width.
					if ((start + textWidth <= width) && (drawLength != 0))
					{
						g.drawChars(this.textBuffer, drawStart, drawLength, start, startY, Graphics.TOP | Graphics.LEFT);
						start += textWidth;
					}

					// spanOffset advances by what was placed, and the inner loop continues with
					// the rest of the span until none is left.
					spanOffset += textCount;
					lineChars += textCount;
					if (wrapLine)
					{
						startY += lineHeight;
						lineCount++;
						lineChars = 0;
						start = 4;
						wrapLine = false;
					}
				}
				spanOffset = 0;

				boolean goBold = (spanState & 0x1) / 1 == 1;
				boolean goItalic = (spanState & 0x2) / 2 == 1;
				boolean goUnderline = (spanState & 0x4) / 4 == 1;

				boolean newLine = (spanState & 0x10) / 16 == 1;

				// Only one font applies: bold wins over italic, and italic over underline.
				if (goBold)
					g.setFont(FontUtil.boldFont);
				else if (goItalic)
					g.setFont(FontUtil.italicFont);
				else if (goUnderline)
					g.setFont(FontUtil.underlinedFont);
				else if ((!goBold) && (!goItalic) && (!goUnderline))
					g.setFont(FontUtil.plainFont);

				// A span with the line-break flag moves the following text to a new line.
				if (newLine)
				{
					startY += lineHeight;
					lineCount++;
					lineChars = 0;
					start = 4;
				}

			}

		}

		g.setFont(oldFont);
		// Two extra lines of margin: 5 lines at a 16 pixel default font return 112.
		return (lineCount + 2) * Font.getDefaultFont().getHeight();
	}

	/**
	 * Returns array unchanged when it is longer than size, otherwise a copy twice size long;
	 * callers pass the count they need and always get at least one spare slot.
	 */
	private static int[] growIntArray(int[] array, int size)
	{
		int len = array.length;
		if (len <= size)
		{
			int[] result = new int[size * 2];
			System.arraycopy(array, 0, result, 0, len);
			return result;
		}

		return array;
	}

	/**
	 * Same growth rule for chars: a 500 char buffer that needs 520 becomes 1040 long.
	 */
	private static char[] growCharArray(char[] array, int size)
	{
		int len = array.length;
		if (len <= size)
		{
			char[] result = new char[size * 2];

			System.arraycopy(array, 0, result, 0, len);

			return result;
		}

		return array;
	}
}
