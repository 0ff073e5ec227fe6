/*
 * Lays out and paints an edit bar made of three text areas and a cell reference label with a round
 * button. In split view it also shows help and expand captions and focus strips. Row count, split
 * row, split ratio, label width and the minimized flag live in the BookView returned by
 * bookView.getBookViewInfo(), so the bar keeps only rectangles derived from them. checkLayout
 * turns that state into rectangles and text area bounds, and paint calls checkLayout before
 * drawing from the same rectangles. The constructor hands the three text areas to the owning
 * SheetController.
 */
package sheet;

import app.binary.CharBuffer;
import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.CopySource;
import app.listener.TextArea;
import app.paint.Bounds;
import app.paint.Brush;
import app.paint.ColorValue;
import app.paint.DrawContext;
import app.paint.Font;
import app.paint.ObjectBounds;
import app.paint.Palette;
import view.AbstractComponent;
import view.ComponentView;

public class FormulaBar extends ComponentView implements Minimizable {
    /**
     * Line height measured from the main text area; 0 means it has not been measured yet.
     */
    private int 					cachedLineHeight;
    private final SheetController 	owner; 
    private final BookView2       	bookView;
    private final CharBuffer 		ellipsisBuffer = new CharBuffer();
    private final Bounds     		spare = new Bounds();
    private final ObjectBounds   	buttonRect = new ObjectBounds();
    private final Bounds     		clientBounds = new Bounds();
    private final ObjectBounds    	labelRect = new ObjectBounds();
    private final ObjectBounds    	helpRect = new ObjectBounds();
    private final ObjectBounds   	expandRect = new ObjectBounds();
    private EditBarTextArea  		panel;
    private EditBarTextArea  		textArea;
    private EditBarTextArea  		formulaArea;
    private final ObjectBounds    	lineRect = new ObjectBounds();
    private final ObjectBounds    	textRect = new ObjectBounds();
    private final ObjectBounds    	rightTextRect = new ObjectBounds();
    private final ObjectBounds    	lowerRect = new ObjectBounds();
    final  ObjectBounds    	cellRefBounds = new ObjectBounds(); // only set while the cell reference is shown
    final  ObjectBounds    	scrollBarBounds = new ObjectBounds();
    final  ObjectBounds    	splitterBounds = new ObjectBounds();
    final  ObjectBounds    	gripBounds = new ObjectBounds();
    private final CharBuffer 		labelText = new CharBuffer();
	private final CharBuffer 		spareText = new CharBuffer();
    private final CharBuffer 		helpText = new CharBuffer();
    private final CharBuffer 		expandText = new CharBuffer();
    /**
     * Whether the label and the cell reference button are laid out; checkLayout flips it to follow
     * the BookView setting.
     */
    private boolean          		showCellRef;
    /**
     * Together with a non-minimized bar this turns on split view; when it is false, adjustRows may
     * reset a bar that fits only one row.
     */
    private boolean          		cellRefMode;

    private BookView getBookView() {
        return bookView.getBookViewInfo();
    }

    boolean isMinimized() {
        return getBookView().isEditBarMinimized(); 
    }

    private boolean isSplitView() {
        return cellRefMode && !isMinimized(); 
    }

    TextArea getEditControl() {
        return textArea;
    }

    /**
     * Fits the stored row count to the adapter height and keeps the split row inside the new
     * count; nothing changes while the bar is minimized.
     */
    private void adjustRows(boolean enlarge) {
        BookView editBar = getBookView();

        if ( editBar.isEditBarMinimized() ) return;

        int lineHeight = getLineHeight();
        // Example: 16 pixel lines and a 160 pixel high adapter allow 160/16 - 6 = 4 rows, so 6
        // stored rows become 4; the outer max keeps at least one row.
        int rows = Math.max(1, Math.min(editBar.getEditBarRows(), bookView.getAdapter().getHeight() / lineHeight - 6));

        if ( rows != editBar.getEditBarRows() ) {

            // When only one row fits and cell reference mode is off, the sizes become 4 rows with
            // split row 1 and the third argument true, instead of a single row.
            if ( rows == 1 && !cellRefMode ) {
                editBar.setEditBarSizes(4, 1, true);
            } else {
                rows = Math.max(rows, 2);

                // Continuing the example (6 rows to 4, split row 3): enlarge gives max(1, 3 + 4 -
                // 6) = 1; otherwise min(3, 4 - 1) = 3 keeps the split above the last row.
                int splitRow = enlarge 
                ?   Math.max(1, editBar.getEditBarSplitRow() + rows - editBar.getEditBarRows()) 
                :   Math.max(1, Math.min(editBar.getEditBarSplitRow(), rows - 1));

                editBar.setEditBarSizes(rows, splitRow, false);
            }
        }
    }

    public void toggleMinimized() {
        getLock();

        BookView editBar = getBookView();
            
        // Minimizing during a matrix section edit ends that edit first; the toggle below is
        // skipped while such an edit is still active, in either direction.
        if ( !editBar.isEditBarMinimized() && owner.isEditingMatrixSection() ) {
            owner.endEdit(true, false);
        }

        if ( !owner.isEditingMatrixSection() ) {
             editBar.setEditBarMinimized(!editBar.isEditBarMinimized());
        }
        releaseLock();
    }

    public void checkLayout() {

        // dirty is read before super.checkLayout runs, so its value on entry decides whether to
        // relayout.
        boolean checked = dirty;

        super.checkLayout();

        // A change in the cell reference setting forces a relayout even when nothing else is
        // dirty.
        if ( showCellRef != bookView.getBookViewInfo().isShowEditBarCellRef() ) {
            showCellRef = !showCellRef;
            checked = true;
        }

        if ( checked ) {
            BookView editBar = getBookView();
            int lineHeight = getLineHeight();
            
            getClientRect(clientBounds);

            if ( clientBounds.width > 0 ) {
                // The label width is kept between 0 and the client width less 64 (at most 236 for
                // a 300 pixel client), so the 64 pixel gap before the text line always fits.
                editBar.setEditBarPositionWidth(Math.max(0, Math.min(editBar.getEditBarPositionWidth(), clientBounds.width - 64)));

                adjustRows(true);
            }

            // The label is one line tall; with the cell reference hidden it is zero wide at x 0,
            // so the text line begins at x 64.
            labelRect.set(0, clientBounds.y, 0, clientBounds.y + getCellRefHeight());
            
            if ( showCellRef ) {
                labelRect.left = clientBounds.x;
                labelRect.right = clientBounds.x + editBar.getEditBarPositionWidth();
                // The cell reference button is a square as wide as the label is tall, placed in
                // the gap right after the label.
                cellRefBounds.set(labelRect.right, labelRect.top, labelRect.right + labelRect.getHeight(), labelRect.bottom);
            } else {
                cellRefBounds.clear();
            }

            // The text line stops 5 pixels above the client bottom, which leaves room for the
            // border lines paint draws there.
            lineRect.set(labelRect.right + 64, clientBounds.y, clientBounds.x + clientBounds.width, clientBounds.y + clientBounds.height - 4 - 1);

            if ( isSplitView() ) {

                // Example: a text line from 100 to 500 with ratio 0.5 splits at 100 + 200 = 300;
                // adding 0.5 rounds the product. The main and lower areas go left of the split,
                // the formula area right of it.
                int splitX = lineRect.left + (int)(lineRect.getWidth() * editBar.getEditBarSplitXRatio() + 0.5);

                // The main area is splitRow lines tall plus one pixel; lowerRect starts 2 pixels
                // below it and takes the remaining rows - splitRow lines. splitterBounds straddles
                // the gap between them.
                textRect.set(
                        lineRect.left, 
                        lineRect.top, 
                        splitX, 
                        lineRect.top + lineHeight * editBar.getEditBarSplitRow() + 1);

                splitterBounds.set(
                        clientBounds.x, 
                        textRect.bottom - 2, 
                        splitX + 2, 
                        textRect.bottom + 3);
                    
                lowerRect.set(
                        lineRect.left, 
                        textRect.bottom + 2, 
                        splitX, 
                        textRect.bottom + 2 + lineHeight * (editBar.getEditBarRows() - editBar.getEditBarSplitRow()) + 1);

                scrollBarBounds.set(
                        clientBounds.x, 
                        clientBounds.bottom() - 5, 
                        clientBounds.right(), 
                        clientBounds.bottom());

                // helpRect lies left of the lower area, on that area's first line.
                helpRect.set(
                        clientBounds.x, 
                        lowerRect.top, 
                        lowerRect.left, 
                        lowerRect.top + lineHeight + 1);
                    
                textRect.right = splitX;

                // The right area is one line shorter than the bar, so expandRect fits into that
                // last line below it.
                rightTextRect.set(
                        splitX + 2, 
                        lineRect.top, 
                        lineRect.right + 1, 
                        lineRect.top + lineHeight * (editBar.getEditBarRows() - 1) + 1);

                gripBounds.set(
                        splitX - 2, 
                        clientBounds.y, 
                        splitX + 3, 
                        clientBounds.bottom() - 4);
                    
                expandRect.set(
                        rightTextRect.left, 
                        rightTextRect.bottom, 
                        rightTextRect.right, 
                        rightTextRect.bottom + lineHeight + 1);
                    
            } else {
                // Without split view the main area takes the whole text line, and the other
                // rectangles are cleared before they size the panel and formula area.
                textRect.set(lineRect.left, lineRect.top, lineRect.right + 1, clientBounds.bottom() - 3);
                scrollBarBounds.set(clientBounds.x, clientBounds.bottom() - 4, clientBounds.right(), clientBounds.bottom());

                lowerRect.clear(); 
                splitterBounds.clear();
                rightTextRect.clear();
                gripBounds.clear();
            }

            // Each area is one pixel narrower and shorter than its rectangle; max(0, …) keeps the
            // sizes non-negative.
            textArea.setBounds(textRect.left, textRect.top, Math.max(0, textRect.getWidth() - 1), Math.max(0, textRect.getHeight() - 1));
            panel.setBounds(lowerRect.left, lowerRect.top, Math.max(0, lowerRect.getWidth() - 1), Math.max(0, lowerRect.getHeight() - 1));
            formulaArea.setBounds(rightTextRect.left, rightTextRect.top, Math.max(0, rightTextRect.getWidth() - 1), Math.max(0, rightTextRect.getHeight() - 1));

            textArea.setMinimized(editBar.isEditBarMinimized());
            // Only one area shows the minimize button: the main area normally, the right formula
            // area in split view.
            textArea.setShowMinimizeButton(!isSplitView());

            formulaArea.setShowMinimizeButton(isSplitView());

            owner.invalidateEdit();
        }
    }

    /**
     * Text areas come from the owner's adapter, which must be a ViewComponentFactory, and report
     * their events to this bar.
     */
    private EditBarTextArea createTextArea() {
        EditBarTextArea editor = ((ViewComponentFactory)owner.getAdapter()).createEditBarTextArea(this);

        editor.addListener(this);

        return editor;
    }

    public FormulaBar(SheetController owner) {
        super(owner.view.getModel(), owner.getAdapter());

        this.owner = owner;

        this.bookView = owner.view;

        // The main area must exist before getLineHeight is used, because the line height is
        // measured from it. Each area goes to the owner as editor, row section or column section
        // before it is added as a child.
        textArea = createTextArea();

        owner.replaceEditor(textArea);

        formulaArea = createTextArea();

        owner.setRowSection(formulaArea);

        panel = createTextArea();

        owner.setColumnSection(panel);

        add(textArea, false); add(panel, false); add(formulaArea, false);
    }

    /**
     * Binds to the adapter of a panel that src creates for this bar, not to src itself.
     */
    protected AbstractComponent bindAdapter(AbstractComponent src) {
        return super.bindAdapter(src.createPanel(this, null).getAdapter());
    }

    /**
     * The edit bar cannot be copied; both copy hooks throw UnsupportedOperationException.
     */
    protected CopyableContainer sharedNewInstance(CopyInfo iCopyInfo) {
        throw new UnsupportedOperationException();
    }

    protected void sharedCopy(CopySource iCopySource, CopyInfo iCopyInfo) {
        throw new UnsupportedOperationException();
    }

    /**
     * Example with 16 pixel lines and 3 rows: 16 * 3 + 4 + 4 = 56 when expanded, 16 + 4 = 20 when
     * minimized.
     */
    public int getEditBarHeight() {
        BookView editBar = getBookView();
        int height = getLineHeight() * (editBar.isEditBarMinimized() ? 1 : editBar.getEditBarRows()) + 4;
        if (!editBar.isEditBarMinimized()) height += 4;
        return height;
    }

    /**
     * Example: a preferred height of 48 over 3 rows gives 16. A result of 0 is measured again on
     * the next call, and drawButtons reads the field directly, so it relies on an earlier call
     * here.
     */
    public int getLineHeight() {
        if (cachedLineHeight == 0) {
            cachedLineHeight = textArea.getPreferredSize().height / textArea.getNumRows(); 
        }                                                               
        return cachedLineHeight;
    }

    public int getCellRefHeight()  {
        return getLineHeight();
    }

    public Palette getPalette() {
        return bookView.getPalette();
    }

    /**
     * Layout is refreshed first so that drawing uses current rectangles; the brush and pen are
     * restored at the end.
     */
    public void paint(DrawContext context, int x, int y, int w, int h) {
        checkLayout();

        Brush   oldBrush = context.getCurrentBrush();
        ColorValue   oldPen = context.getCurrentPen();

        context.setFill(2);
        context.fillRect(clientBounds.x, clientBounds.y, clientBounds.width, clientBounds.height);

        drawButtons(context);

        context.setFill(5);
        context.fillRect(textRect.left, textRect.top, textRect.getWidth() + 1, textRect.getHeight() + 1);

        context.setPen(72);
        context.drawLine(textRect.left - 1, textRect.top, textRect.left - 1, clientBounds.bottom() - 4);

        // Split view adds backgrounds for the right and lower areas and separator lines between
        // them.
        if ( isSplitView() ) {
            context.fillRect(rightTextRect.left - 1, rightTextRect.top, rightTextRect.getWidth() + 1, rightTextRect.getHeight());
            context.fillRect(lowerRect.left, lowerRect.top - 1, lowerRect.getWidth() + 1, lowerRect.getHeight() + 1);
            context.drawLine(rightTextRect.left - 1, rightTextRect.bottom, rightTextRect.right, rightTextRect.bottom);
            context.setPen(83);
            context.drawLine(clientBounds.x, lowerRect.top - 2, rightTextRect.left - 3, lowerRect.top - 2);
            context.drawLine(rightTextRect.left - 2, lineRect.top, rightTextRect.left - 2, lineRect.bottom);
        }

        // The bottom border consists of horizontal lines at 4, 3 and 1 pixels above the client
        // bottom.
        context.setPen(72);
        context.drawLine(clientBounds.x, clientBounds.bottom() - 4, clientBounds.right(), clientBounds.bottom() - 4);
        context.setPen(71);
        context.drawLine(clientBounds.x, clientBounds.bottom() - 1, clientBounds.right(), clientBounds.bottom() - 1);
        context.setPen(67);
        context.drawLine(clientBounds.x, clientBounds.bottom() - 3, clientBounds.right(), clientBounds.bottom() - 3);
        context.drawLine(clientBounds.x, clientBounds.bottom() - 3, clientBounds.x, clientBounds.bottom() - 2);

        context.setFill(oldBrush);
        context.setPen(oldPen);
    }

    /**
     * Text wider than rect is drawn as "..." followed by its tail, with leading characters dropped
     * until the tail and the ellipsis fit. If only the last 5 of 12 characters fit, i stops at 7;
     * if none fit, i reaches the length and only "..." is drawn.
     */
    private void append(DrawContext context, CharBuffer text, ObjectBounds rect, long flags) {

        if (context.getTextExtentX(text) > rect.getWidth()) {
            ellipsisBuffer.init("...");

            int dx = context.getTextExtentX(ellipsisBuffer), i = 0;

            while (i < text.m_nLength && context.getTextExtentX(text, i, text.m_nLength - i) + dx > rect.getWidth()) {
                ++i;
            }

            ellipsisBuffer.append(text.m_chars, i, text.m_nLength - i);
            context.drawText(ellipsisBuffer, rect, flags);
        } else {
            context.drawText(text, rect, flags);
        }
    }
    
    private void drawButtons(DrawContext context) {

        // With the cell reference hidden, none of this is drawn: no label, focus strips, captions
        // or button.
        if ( !showCellRef ) return;

        context.setFont(new Font(getGroup(), "SansSerif", 180, false, false));
        
        context.setFill(1);
        context.fillRect(labelRect.left, labelRect.top, labelRect.getWidth(), labelRect.getHeight() + 1);

        context.setTextColor(0);

        context.drawText(labelText, labelRect, 1058L);

        // A strip one line wide left of the main area marks focus or an active edit; the lower and
        // right areas get similar strips only when focused.
        if ( textArea.isFocus() || owner.activeEdit != null ) {
            context.setFill(51, 2, 77);
            context.fillRect(textRect.left - cachedLineHeight, textRect.top, cachedLineHeight, textRect.getHeight() + 1);
        }

        if ( isSplitView() ) {

            if ( panel.isFocus() ) {
                context.setFill(51, 2, 77);
                context.fillRect(lowerRect.left - cachedLineHeight, lowerRect.top - 1, cachedLineHeight, lowerRect.getHeight() + 1);
            }

            if ( formulaArea.isFocus() ) {
                context.setFill(52, 77, 2);
                context.fillRect(rightTextRect.left - 1, rightTextRect.bottom, rightTextRect.getWidth(), cachedLineHeight - 1);
            }
            context.setPen(3);

            // The help caption leaves a square at its right end for "?", and the expand caption
            // leaves one at its left end for the arrow; each mark is drawn only when its text is
            // non-empty.
            buttonRect.copy(helpRect);
            buttonRect.right -= buttonRect.getHeight();
            buttonRect.left++;

            append(context, helpText, buttonRect, 1057L);

            buttonRect.copy(expandRect);
            buttonRect.left += buttonRect.getHeight();

            append(context, expandText, buttonRect, 1057L);

            context.setFont(new Font(getGroup(), "SansSerif", 135, false, false));

            if ( helpText.length() > 0 ) {
                buttonRect.copy(helpRect);
                buttonRect.left = buttonRect.right - buttonRect.getHeight();

                context.drawText(new CharBuffer("?"), buttonRect, 1058L);
            }

            if ( expandText.length() > 0 ) {
                buttonRect.copy(expandRect);
                buttonRect.right = buttonRect.left + buttonRect.getHeight();

                context.drawText(new CharBuffer("\u25b2"), buttonRect, 1058L);
            }
        }
        short antialiasing = context.getAntialiasing();
        context.setAntialiasing((short) 1);

        // The oval is inset by a fifth of cellRefBounds on each side: a 20 by 20 square gives
        // margin 4 and a 12 by 12 oval. The four fills, offset by a pixel, draw its edge and face.
        int marginX = cellRefBounds.getWidth() / 5;
        int marginY = cellRefBounds.getHeight() / 5;

        int ovalX = cellRefBounds.left + marginX, 
        ovalY = cellRefBounds.top + marginY, 
        ovalW = cellRefBounds.getWidth() - 2 * marginX, 
        ovalH = cellRefBounds.getHeight() - 2 * marginY;

        context.setFill(67);
        context.fillOval(ovalX, ovalY, ovalW, ovalH);
        context.setFill(72);
        context.fillOval(ovalX, ovalY, ovalW - 1, ovalH - 1);
        context.setFill(67);
        context.fillOval(ovalX + 1, ovalY + 1, ovalW - 1, ovalH - 1);
        context.setFill(2);
        context.fillOval(ovalX + 1, ovalY + 1, ovalW - 2, ovalH - 2);

        context.setAntialiasing(antialiasing);
    }

    /**
     * Requests a new layout and repaints the client area.
     */
    void refreshLayout() {
        invalidateLayout();
        invalidate(clientBounds);
    }
}
