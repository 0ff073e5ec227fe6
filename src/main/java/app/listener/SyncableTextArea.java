/*
 * Wraps a native text control and forwards most TextArea calls to it, while an optional
 * MouseComponent, when given, takes over bounds, focus and preferred size. On top of that it keeps
 * a vertical alignment, realised as a top margin, an auto-size layout that measures the text and
 * then grows, shifts or clips the bounds, and selection syncing with other text areas. It
 * registers itself as a listener on the native area, so every update event drives selection
 * propagation and, with auto-size on, a relayout. An updating flag blocks re-entry while it
 * selects text in the clients.
 */
package app.listener;

import app.paint.Bounds;
import app.paint.DrawContext;
import app.paint.CharacterFormat;
import app.paint.Font;
import app.paint.FontRunList;
import app.paint.ObjectBounds;
import app.paint.RichText;
import app.paint.TextStyle;
import view.AbstractComponent;

import java.awt.Dimension;
import java.util.Vector;

public class 	SyncableTextArea
											implements TextArea, TextAreaListener
{
	/**
	 * A pendingStart of -1 means no selection is waiting to be applied.
	 */
	public SyncableTextArea(AbstractComponent view, NativeTextArea nativeArea, MouseComponent component)
	{
		this.view = view;
		this.nativeArea = nativeArea;
		this.component = component;
		pendingStart = -1;
		pendingLength = -1;
		nativeArea.addListener(this);
	}
	public void	getLock()
	{
		view.getLock();
	}
	public void	releaseLock()
	{
		view.releaseLock();
	}
	public char charAt(int index)
	{
		return nativeArea.charAt(index);
	}
	public 	void				setSizer(TextAreaSizer sizer)
	{
		this.sizer = sizer;
	}
	public 	void				destroy()
	{
		nativeArea.destroy();
	}
	public void setScale(int scale)
	{
		nativeArea.setScale(scale);
	}
	public 	void				getBounds(Bounds rc)
	{
		if(component == null)
			nativeArea.getBounds(rc);
		else
 			component.getBounds(rc);
	}
	public void setBounds(int x, int y, int width, int height)
	{
		if(component == null)
			nativeArea.setBounds(x, y, width, height);
		else
			component.setBounds(x, y, width, height);
	}
	/**
	 * Offers rc to the sizer and copies an accepted result back as edges; tempBounds remembers the
	 * last offer, so the same rectangle offered again returns false without asking the sizer. With
	 * no sizer, rc is left as is.
	 */
	private boolean fitBounds(ObjectBounds rc)
	{
		if (sizer != null) {
			if(tempBounds == null) {
				tempBounds = new Bounds();
			}
			else if (rc.left == tempBounds.x
				&& rc.top == tempBounds.y
				&& rc.getWidth() == tempBounds.width
				&& rc.getHeight() == tempBounds.height)
			{
				return false;
			}
			tempBounds.setBounds(rc.left, rc.top, rc.getWidth(), rc.getHeight());

			if (sizer.sizeTextArea(tempBounds)) {
				rc.set(tempBounds.x, tempBounds.y,
							   tempBounds.x + tempBounds.width,
							   tempBounds.y + tempBounds.height);
				return true;
			}
			// On refusal tempBounds is reset to the offer, so an identical later request is
			// skipped.
			tempBounds.setBounds(rc.left, rc.top, rc.getWidth(), rc.getHeight());
		}
		return false;
	}
	public int getSelectionEnd()
	{
		return nativeArea.getSelectionEnd();
	}
	public int getSelectionStart()
	{
		return nativeArea.getSelectionStart();
	}
	public 	void				setCaretPosition(int pos)
	{
		nativeArea.setCaretPosition(pos);
	}
	public Dimension getPreferredSize()
	{
		return component != null ? component.getPreferredSize()
								: nativeArea.getPreferredSize();
	}
	public void requestFocus()
	{
		if(component == null)
			nativeArea.requestFocus();
		else
			component.requestFocus();
	}
	public void setVisible(boolean visible)
	{
		nativeArea.setVisible(visible);
	}
	public boolean isShowing()
	{
		return nativeArea.isShowing();
	}
	public 	void				select(int start, int end)
	{
		nativeArea.select(start, end);
	}
	public int indexOf(char c)
	{
		return getText().indexOf(c);
	}
	public boolean isFocus()
	{
		return nativeArea.isFocus();
	}
	public 	void				replaceSelection(String szText)
	{
		nativeArea.replaceSelection(szText);
	}
	public void setBoundsWithClip(int left, int top, int width, int height,
								int clipLeft, int clipTop, int clipWidth, int clipHeight)
	{
		if(component == null)
			nativeArea.setBoundsWithClip(left, top, width, height, clipLeft, clipTop, clipWidth, clipHeight);
		else
			component.setBoundsWithClip(left, top, width, height, clipLeft, clipTop, clipWidth, clipHeight);
	}
	public boolean setText(String szText)
	{
		return nativeArea.setTxt(szText, null);
	}
	public boolean setFont(Font fnt, int start, int length)
	{
		return nativeArea.setFnt(fnt, start, length);
	}
	public boolean setHorizontalAlignment(int alignment)
	{
		return nativeArea.setHorzAlign(alignment);
	}
	public void setWantsMouseEvents(boolean val)
	{
		nativeArea.setWantsMouseEvents(val);
	}
	public boolean wantsMouseEvents()
	{
		return nativeArea.wantsMouseEvents();
	}

	public String getText()
	{
		return nativeArea.getTxt();
	}
	public void setViewData(Object viewData)
	{
		nativeArea.setViewData(viewData);
	}
	public Object getViewData()
	{
		return nativeArea.getViewData();
	}
	/**
	 * Kept only here; the native area sees it solely as the top margin that updateLayout sets. The
	 * result reports whether the value changed.
	 */
	public boolean setVerticalAlignment(int alignment)
	{
		boolean changed = false;
		if (verticalAlignment != alignment) {
			verticalAlignment = alignment;
			updateLayout();
			changed = true;
		}
		return changed;
	}

	public boolean set(TextStyle style)
	{
		boolean changed = false;
		boolean autoSize = this.autoSize;
		// Autosize is paused so the layout call inside setVerticalAlignment returns early; one
		// layout runs at the end if anything changed.
		this.autoSize = false;
		changed = setHorizontalAlignment(style.getHorizontalAlignment());
		if (setVerticalAlignment(style.getVerticalAlignment()))
			changed = true;
			
		for (int pos = 0, numFonts = style.getNumFonts(); pos < numFonts; ++pos) {
			// Each run spans to the next run's start and the last to the text's end: runs at 0 and
			// 5 over 12 characters give lengths 5 and 7.
			int len = (pos < (numFonts - 1)
				   ? style.getFontPos(pos + 1)
				   : getText().length())
				- style.getFontPos(pos);
			if (setFont(style.getFont(pos), style.getFontPos(pos), len))
				changed = true;
		}

		this.autoSize = autoSize;
		if (changed)
			updateLayout();
		return changed;
	}
	public boolean set(RichText rtf)
	{
		boolean changed = false;
		boolean autoSize = this.autoSize;
		this.autoSize = false;
		
		// Text goes in before the style, since the last font run's length is taken from the
		// current text length.
		changed = setText(rtf.getText().toString());
		if (set(rtf.getStyle()))
			changed = true;

		this.autoSize = autoSize;

		if (changed)
			updateLayout();
		return changed;
	}

	public void get(TextStyle style)
	{
		style.setHorizontalAlignment(nativeArea.getHorzAlign());
		style.setVerticalAlignment(verticalAlignment);
		style.setRuns(nativeArea.getRuns());
	}

	public void get(RichText rtf)
	{
		rtf.setText(getText());
		get(rtf.getStyle());
	}

	/**
	 * Skips the write when the text is unchanged; szText must not be null.
	 */
	public void setCheckedText(String szText)
	{
		if (!szText.equals(getText())) {
			setText(szText);
		}
	}
	/**
	 * The other area reports to this one and is told to sync to it; update then propagates
	 * selections into every stored sync.
	 */
	public void addSync(TextArea ta)
	{
		if (syncs == null)
			syncs = new Vector();

		ta.addListener(this);
		ta.syncTo(this);
		syncs.addElement(ta);
	}
	public void removeAllSyncs()
	{
		if (syncs != null) {
			for (int index = 0; index < syncs.size(); index++) {
				((TextArea)syncs.elementAt(index)).removeListener(this);
			}
			syncs.removeAllElements();
			syncs = null;
		}
	}
	public void removeAllListeners()
	{
		removeAllSyncs();
		nativeArea.removeListener(this);
	}

	/**
	 * Both arguments are ignored; the flag is set only when the native area holds more than one
	 * font run, and isFontChanged reads and clears it.
	 */
	private void markFontsChanged(int start, int length)
	{
		if (!fontChanged
			&& nativeArea.getRuns().getNumFonts() > 1)
			fontChanged = true;
	}
	public boolean isFontChanged()
	{
		boolean changed = fontChanged;
		fontChanged = false;
		return changed;
	}
	// Event 4 carries a new selection; other events apply a pending one.
	private void propagateSelection(TextArea owner, TextArea client, int event, int start, int length)
	{
		// A selection is never copied back into the area it came from.
		if (owner != client) {
			String text = client.getText();
			if (event == 4) {
				int len = text.length();
				int end = start + length;
				// A range past the client's current text is kept pending: length 3 with start 2
				// and length 4 gives end 6, stored until the text reaches 6 characters.
				if (start > len || end > len) {
					pendingStart = start;
					pendingLength = length;
				}
				else {
					pendingStart = -1;
					pendingLength = -1;
					client.select(start, end);
					markFontsChanged(start, end);
				}
			}
			else if (pendingStart != -1) {
				// The single pending slot is shared, so the first client whose text is long enough
				// applies and clears it.
				int len = client.getText().length();
				if (pendingStart > len || (pendingStart + pendingLength) > len)
					return;

				client.select(pendingStart, pendingStart + pendingLength);
				markFontsChanged(pendingStart, pendingStart + pendingLength);
				pendingStart = -1;
				pendingLength = -1;
			}
		}
		else if (syncs == null && event == 4) {
			// The area's own selection with no syncs only marks the font flag.
			markFontsChanged(0, 0);
		}
	}
	public void update(TextArea owner, int event, int start, int length)
	{
		// Selecting text in clients can fire listeners back into this method; the flag drops those
		// nested calls.
		if(updating)
			return;

		updating = true;
		// The native area is visited first, then each sync in insertion order.
		propagateSelection(owner, nativeArea, event, start, length);
		if (syncs != null) {
			for (int index = 0; index < syncs.size(); index++)
				propagateSelection(owner, (TextArea)syncs.elementAt(index),
								   event, start, length);
		}

		// Event 4 alone skips the relayout.
		if (autoSize && event != 4)
			updateLayout();
		updating = false;
	}
	
	/**
	 * Measures the text at the widest and tallest allowed size and adds border margins. It then
	 * keeps the bounds when the text fits the minimum size, or grows, shrinks or shifts them by
	 * alignment, re-measuring once per axis when the result leaves the maximum rectangle.
	 */
	private void updateLayout()
	{
		if (!autoSize)
			return;
		
		boolean offsetX = false, offsetY = false;
		boolean resizeX = false, resizeY = false;
		if (borderBounds == null)
			borderBounds = new Bounds();
		getBounds(borderBounds);
		// An area with no size yet is left alone.
		if (borderBounds.width <= 0 || borderBounds.height <= 0)
			return;

		if (richText == null)
			richText = new RichText();
		get(richText);
		richText.setWordWrap(true);
		richText.setCharacterWrap(true);

		
		if (bounds == null)
			bounds = new ObjectBounds();
		DrawContext dc = nativeArea.getDC();
		// The text's size is read back from bounds after drawText.
		bounds.set(0, 0, maxWidth(), maxHeight());
		dc.drawText(richText, bounds, 2560L);
		view.release(dc);

		int xBorder = getBorderMargin().left + getBorderMargin().right;
		int yBorder = getBorderMargin().top + getBorderMargin().bottom;
		int width = bounds.getWidth() + xBorder;
		int height = bounds.getHeight() + yBorder;

		boolean markWide = false;
		boolean markTall = false;
		for (;;) {
			// -> If default size is defined use it
			if (minWidth() > 0 && width <= minWidth()
				&& minHeight() > 0 && height <= minHeight())
			{
				// Only the top margin changes: minHeight 40, height 30 and center alignment give a
				// margin of 5.
				int yDiff = minHeight() - height;
				
				switch(verticalAlignment)
				{
					case 1:		// center
						setTopMargin(yDiff / 2);
						break;
						
					case 2:		// bottom
						setTopMargin(yDiff);
						break;
						
					default:
						setTopMargin(0);
						break;
			}
				cachedWidth = width;
				cachedHeight = height;
				return;
			}

			// -> Modify the width
			if (maxWidth() > 0 && width > maxWidth()) {
				width = maxWidth();
			}

			// -> Modify the height
			if (maxHeight() > 0 && height > maxHeight()) {
				height = maxHeight();
			}
			// Equal sizes mean nothing to do, and the method returns before touching margins or
			// the cache.
			if (width != borderBounds.width || height != borderBounds.height) {
				// -> Start from the current bounds
				offsetX = offsetY = resizeX = resizeY = false;
				bounds.set(borderBounds.x, borderBounds.y,
							  borderBounds.x + borderBounds.width,
							  borderBounds.y + borderBounds.height);
				// -> Adjust the width.
				if (width > borderBounds.width || width < cachedWidth) {
					// Reached when the width grows or falls below the last laid-out width; center
					// spreads the growth over both sides, so going from 100 to 140 moves left by
					// 20, while right alignment moves only the left edge.
					switch (richText.getStyle().getHorizontalAlignment()) {
					case 2:		// center
						bounds.left -= (width - borderBounds.width) / 2;
						offsetX = resizeX = true;
						break;

					case 3:		// right
						bounds.left -= width - borderBounds.width;
						offsetX = true;
						break;

					default:
						resizeX = true;
						break;
					}
					bounds.right = bounds.left + width;
				}
				// -> Adjust the height.
				if (height != borderBounds.height && height != cachedHeight)
				{
					// Reached unless the height equals the current or the last laid-out height;
					// bottom alignment keeps the bottom edge in place.
					switch (verticalAlignment) {
					case 1:		// center
						bounds.top -= (height - borderBounds.height) / 2;
						bounds.bottom = bounds.top + height;
						offsetY = resizeY = true;
						break;

					case 2:		// bottom
						bounds.top -= height - borderBounds.height;
						offsetY = true;
						break;

					default:
						bounds.bottom = bounds.top + height;
						resizeY = true;
						break;
					}
				}
			}
			else
				return;
			// -> Check maximum bounds
			if (maxSize == null) {
				// Without a maximum rectangle no clipping happens.
				break;
			}
			if (!markWide && (offsetX || resizeX))
			{
				// The allowed span is the maximum rectangle widened to include the current bounds,
				// so an area already outside it is not pulled in.
				int left = Math.min(maxLeft(), borderBounds.x);
				int right = Math.max(maxRight(), borderBounds.x + borderBounds.width);
				if (offsetX && bounds.left < left) {
					markWide = true;
					if (resizeX) {
						if (bounds.right > right)
							bounds.right = right;
						else
							bounds.right -= left - bounds.left;
					}
					bounds.left = left;
				}
				else if (resizeX && bounds.right > right) {
					markWide = true;
					if (offsetX)
						bounds.left += bounds.right - right;
					bounds.right = right;
				}
			
				// Re-measures at the clipped width and loops; markWide stays set, so this branch
				// runs once.
				if (markWide) {
					bounds.set(0, 0, bounds.getWidth() - xBorder, maxHeight());
					dc = nativeArea.getDC();
					dc.drawText(richText, bounds, 32768L);
					view.release(dc);
					width = bounds.getWidth() + xBorder;
					height = bounds.getHeight() + yBorder;
					continue;
				}
			}
			if (!markTall && (offsetY || resizeY))
			{
				int top = Math.min(maxTop(), borderBounds.y);
				int bottom = Math.max(maxBottom(), borderBounds.y + borderBounds.height);
				if (offsetY && bounds.top < top) {
					markTall = true;
					if (resizeY) {
						if (bounds.bottom > bottom)
							bounds.bottom = bottom;
						else
							bounds.bottom -= top - bounds.top;
					}
					bounds.top = top;
				}
				else if (resizeY && bounds.bottom > bottom) {
					markTall = true;
					if (offsetY)
						bounds.top += bounds.bottom - bottom;
					bounds.bottom = bottom;
				}

				// A tall overflow re-measures only when the width was not clipped; with both marks
				// set once at most, the loop runs at most three times.
				if (markTall && !markWide) {
					bounds.set(0, 0, maxWidth(), bounds.getHeight() - yBorder);
					dc = nativeArea.getDC();
					dc.drawText(richText, bounds, 8192L);
					view.release(dc);
					width = bounds.getWidth() + xBorder;
					height = bounds.getHeight() + yBorder;
					continue;
				}
			}
			break;
		}
		
		// The sizer may still change bounds; its return value is not used.
		fitBounds(bounds);

		// When the final bounds are taller than the text, the gap becomes top margin according to
		// vertical alignment.
		if(height < bounds.getHeight()) {
			int yDiff = bounds.getHeight() - height;

			switch(verticalAlignment)
			{
				case 1:		// center
					setTopMargin(yDiff / 2);
					break;
					
				case 2:		// bottom
					setTopMargin(yDiff);
					break;
					
				default:
					setTopMargin(0);
					break;
			}
		}
		else
			setTopMargin(0);
		setBounds(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
		// Remembered so the next layout can decide whether to shrink the width or change the
		// height.
		cachedWidth = width;
		cachedHeight = height;
	}
	public void setAutoSize(boolean autoSize)
	{
		this.autoSize = autoSize;
		updateLayout();
	}

	public void setMinSize(int left, int top, int right, int bottom)
	{
		if (minSize == null)
			minSize = new Bounds();
		// Edges are stored as origin and size: (10, 20, 110, 70) gives width 100 and height 50.
		minSize.setBounds(left, top, right - left, bottom - top);
	}

	public void setMaxSize(int left, int top, int right, int bottom)
	{
		if (maxSize == null)
			maxSize = new Bounds();
		maxSize.setBounds(left, top, right - left, bottom - top);
	}

	private int		minWidth() {
		return minSize != null ? minSize.width : 0;
	}
	private int		minHeight() {
		return minSize != null ? minSize.height : 0;
	}
	private int		maxWidth() {
		// A missing maximum or a zero width falls back to a very large limit.
		return maxSize != null && maxSize.width != 0
				? maxSize.width : 1073741823;
	}
	private int		maxHeight() {
		return maxSize != null && maxSize.height != 0
				? maxSize.height : 1073741823;
	}
	private int		maxLeft() {
		return maxSize != null ? maxSize.x : 0;
	}
	private int		maxTop() {
		return maxSize != null ? maxSize.y : 0;
	}
	private int		maxRight() {
		return maxSize != null && maxSize.width != 0
				? maxSize.x + maxSize.width : 1073741823;
	}
	private int		maxBottom() {
		return maxSize != null && maxSize.height != 0
				? maxSize.y + maxSize.height : 1073741823;
	}
	public void addListener(TextAreaListener listener)
	{
		nativeArea.addListener(listener);
	}
	public void removeListener(TextAreaListener listener)
	{
		nativeArea.removeListener(listener);
	}
	public void cut(Object viewDoc)
	{
		nativeArea.cut(viewDoc);
	}
	public void copy(Object viewDoc)
	{
		nativeArea.copy(viewDoc);
	}
	public void paste(Object viewDoc)
	{
		nativeArea.paste(viewDoc);
	}

	public TextArea		getNativeTextArea()
	{
		return nativeArea;
	}
	public MouseComponent	getNativeComponent()
	{
		return component != null ? component : nativeArea;
	}
	public void setTopMargin(int margin)
	{
		nativeArea.setTopMargin(margin);
	}
	public ObjectBounds getBorderMargin()
	{
		return nativeArea.getBorderMargin();
	}
	public void setEmptyBorder()
	{
		nativeArea.setEmptyBorder();
	}
	/**
	 * An empty selection, a selection at or past the text end, or empty text reports the input
	 * font; otherwise the fonts under the selection are merged, from all runs when the whole text
	 * is selected.
	 */
	public void getFontFormat(CharacterFormat fmt)
	{
		int selStart = getSelectionStart();
		int selEnd = getSelectionEnd();
		if (selStart == selEnd)
			fmt.set(nativeArea.getInputFont());
		else {
			int insertPos = nativeArea.getTxt().length();
			if (selStart >= insertPos || insertPos <= 0)
				fmt.set(nativeArea.getInputFont());
			else {
				FontRunList runs = nativeArea.getRuns();
				if (runs.getNumFonts() == 1)
					fmt.set(runs.getFont(0));
				else if (selStart <= 0 && selEnd >= insertPos) {
					fmt.set(runs.getFont(0));
					for (int i = 1; i < runs.getNumFonts(); ++i) {
						fmt.add(runs.getFont(i));
					}
				}
				else {
					fmt.set(runs.getFont(runs.findFontForPos(selStart)));
					// Merges the run font at each position from selStart to selEnd - 1, so
					// positions 2, 3 and 4 for a 2..5 selection.
					for (int pos = selStart + 1; pos < selEnd; ++pos) {
						fmt.add(runs.getFont(runs.findFontForPos(pos)));
					}
				}
			}
		}
	}
	public void setFontFormat(CharacterFormat fmt)
	{
		// Only a used format builds a font, and it only sets the input font; existing runs are
		// untouched.
		if (fmt.isUsed()) {
			 Font fnt = new Font(fmt.getGroup());
			 fmt.get(fnt);
			 nativeArea.setInputFont(fnt);
		}
	}
	public int getNumRows()
	{
		return 1;
	}
	public void syncTo(TextArea tarea)
	{
		nativeArea.syncTo(tarea);
	}

	public Object getNativeTextComponent()
	{
		return nativeArea.getNativeTextComponent();
	}

	
	
	private NativeTextArea			nativeArea;
	private MouseComponent			component;
	private boolean					autoSize;
	private Bounds					minSize;
	private Bounds					maxSize;
	private AbstractComponent					view;
	private TextAreaSizer			sizer;
	/**
	 * 0 is top, 1 center and 2 bottom, as the layout switches read it.
	 */
	private int						verticalAlignment;

	private Vector					syncs;

	// -> Synchronize text
	private int						pendingStart;
	private int						pendingLength;

	// -> For determining layout;
	private boolean					fontChanged;
	
	private boolean					updating;

	// -> To do layout calculations
	private RichText				richText;
	private Bounds					borderBounds;
	private ObjectBounds					bounds;
	private Bounds					tempBounds;
	/**
	 * Text-derived size from the last layout, consulted before resizing.
	 */
	private int						cachedWidth;
	private int						cachedHeight;
	
}
