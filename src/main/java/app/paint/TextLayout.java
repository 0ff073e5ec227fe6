/*
 * Breaks rich text into lines and then draws or measures it. The text can run in horizontal rows,
 * in stacked columns, turned a quarter turn either way, or at an arbitrary angle. Calls to draw,
 * getWidth, getHeight and the drawText overloads pass through measureBounded or layoutLines, which
 * keep the LineItem array until dirtyFlags, the resolution or, for word-wrapped text, the extent
 * changes, and then hand the lines to the renderer chosen by getOrientation. Plain single-font
 * text without breaks skips layout and goes straight to measureSimple, drawAligned or drawSimple.
 * Sizes pass between methods packed in one long, with the height in the upper 32 bits and the
 * width in the lower. With a null DrawContext, measuring falls back to the fillFormat layout,
 * whose java.awt font is set by setFont.
 */
package app.paint;

import app.binary.CalcContext;
import app.binary.ChartData;
import app.binary.CharBuffer;
import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.CopySource;
import app.binary.LocaleUtil;
import app.binary.LockGroup;
import view.ComponentView;

/**
 * TextLayout lays out and draws multi-line text, horizontally, in columns,
 * vertically or rotated.
 *
 * The line layout is cached until the model, the device resolution or the
 * available size changes.
 */

public class TextLayout extends ChartData {
    /**
     * The text being laid out. layoutLines resets it to rootModel before every layout, and copy
     * may point it at copyModel instead.
     */
    RichText model;
    RichText rootModel;
    /**
     * Private copy made by copy() when the source had one. model refers to it only when the
     * source's model was not its root model.
     */
    RichText copyModel;
    /**
     * When set, it supplies the per-character attribute array and the lock group used by
     * newInstance. Otherwise getLayoutInfo computes the attributes.
     */
    private ComponentView textSource;
    /**
     * Any nonzero bit makes needsLayout report true. setDirty ORs bits in and layoutLines clears
     * them all to zero.
     */
    private int dirtyFlags;
    /**
     * Resolution and extents used by the last layout; needsLayout compares against these to decide
     * whether lineItems is still valid.
     */
    private int lastLogPixelsX;
    private int lastLogPixelsY;
    private int lastWidth;
    private int lastHeight;
    /**
     * Number of filled slots in lineItems while a layout runs. finishLineItems trims the array so
     * its length equals this count.
     */
    private int lineItemCount;
    private LineItem[] lineItems;
    /**
     * Another TextLayout whose java.awt font answers the measuring calls whenever a method gets a
     * null DrawContext.
     */
    private TextLayout fillFormat;
    private TextLayoutInfo layoutInfo = null;
    /**
     * Attribute buffer handed back to the locale layout info so the array can be reused between
     * layouts.
     */
    private int[] cachedAttributes = null;
    /**
     * Packed size from the last measureBounded, or -1 when nothing is cached. getEllipseText
     * resets it before every trial.
     */
    private long cachedSize = -1L;
    /**
     * Angle terms for an arbitrary rotation, in radians. measureBounded fills them for orientation
     * 4, drawLine overwrites angle, and drawLayout and drawRotatedRange read them.
     */
    private double sinAngle, cosAngle, tanAngle, angle;
    /**
     * The font measured without a drawing context, its scale and resolution (pixels per inch).
     */
    private Font measureFont;
    /**
     * Built by setFont from measureFont and used by width, getTextAscent and getTextHeight. It is
     * null until setFont runs and again after releaseFont.
     */
    private java.awt.Font measureAwtFont;
    private int measureScale = 100;
    private int measureRes = 96;
    /**
     * Shared render context with an identity transform, antialiasing and fractional metrics, so
     * java.awt measurement does not depend on a screen.
     */
    private static final java.awt.font.FontRenderContext s_renderContext =
        new java.awt.font.FontRenderContext(null, true, true);
    /**
     * Scratch RichText created once by scratchModel and reused by every drawText and textOut call
     * that needs full layout.
     */
    private RichText cachedModel;
    /**
     * The X extent of the last layoutLines; drawRotatedRange justifies lines against it.
     */
    private int targetWidth;
    /**
     * Total span of the lines from the last measureBounded, and the start offset of the first
     * angled line. The RichText drawText returns both, packed.
     */
    private int extent;
    private int extentOffset;
    /**
     * True when the UI locale family is 3. drawColumns then orders columns right to left, and
     * drawLine may turn clusters flagged with bit 0x800000.
     */
    private boolean ellipsize;
    /**
     * True when the UI locale family is 4. getOrientation then maps type 1 to 4, and getRotation
     * maps 91 to 90.
     */
    private boolean alternateOrientation;
    /**
     * Reused bounds for drawing and measuring simple models, so those paths allocate nothing.
     */
    private ObjectBounds drawBounds = new ObjectBounds();
    /**
     * Mask of style bits that select measuring instead of drawing in the drawText overloads. If
     * any bit is set, the bounds are computed and no text is drawn.
     */
    private static long positionFlags = 117502464L;
    /**
     * Created on the first textOut and reset to that call's position each time.
     */
    private ObjectBounds textOutBounds = null;
    /**
     * Scratch copy of the target bounds; drawAligned measures into it to see whether the text
     * overflows.
     */
    private ObjectBounds clipBounds = new ObjectBounds();
    /**
     * Locale data read once by the constructor: the digit substitution mode, whether it applies,
     * both separators and the UI locale id.
     */
    short digitSubstitution;
    boolean hasDigitSubstitution;
    char thousandsSeparator;
    char decimalSeparator;
    int uiLocale;

    /**
     * Constructs a new TextLayout object with no text
     */
    public TextLayout(TextLayout fillFormat, LockGroup lockGroup) {
        // Delegates with no model and no text source but with the given lock group, then attaches
        // the layout that measures when no DrawContext is given.
        this(null, null, lockGroup);
        this.fillFormat = fillFormat;
    }

    public TextLayout(RichText model, ComponentView textSource, LockGroup lockGroup) {
        super();
        // Starts dirty, so the first measure or draw always lays the text out.
        dirtyFlags = 79;
        rootModel = model;
        this.model = model;
        this.textSource = textSource;
        CalcContext basicLocaleInfo;
        // Without a lock group, the default UI locale supplies digit substitution and the
        // separators; otherwise the group supplies them.
        if (lockGroup == null) {
            digitSubstitution = 2;
            uiLocale = LocaleUtil.getDefault();
            basicLocaleInfo = LocaleUtil.getBasicLocaleInfo(null, uiLocale);
        } else {
            digitSubstitution = lockGroup.getDigitSubstitution();
            uiLocale = lockGroup.getUILocale();
            basicLocaleInfo = lockGroup.getBasicLocaleInfo();
        }
        thousandsSeparator = basicLocaleInfo.m_ctThousandsSeparator.m_ch;
        decimalSeparator = basicLocaleInfo.m_ctDecimalSeparator.m_ch;
        // Only the low 11 bits of the locale id are compared. An id whose low bits equal 50
        // enables digit substitution when the mode is nonzero, and every other id disables it.
        switch (uiLocale & 2047) {
            case 50:
                hasDigitSubstitution = (digitSubstitution != 0);
                break;
            default:
                hasDigitSubstitution = false;
                break;
        }
        // Both flags depend only on the locale family and never change after construction.
        ellipsize = LocaleUtil.getFamily(uiLocale) == 3;
        alternateOrientation = LocaleUtil.getFamily(uiLocale) == 4;
    }

    /**
     * Bits accumulate until the next layoutLines clears them all.
     */
    public void setDirty(int i) {
        dirtyFlags |= i;
    }

    /**
     * Clear off associated RichText.
     */
    public void clear() {
        // Only the model references are dropped; lineItems and cachedSize keep their values.
        rootModel = null;
        model = null;
    }

    public CopyableContainer newInstance(CopyInfo copyinfo)
    {
        // The new instance shares the model and the text source. Its lock group comes from the
        // text source, or the defaults apply when there is none.
        return new TextLayout(model, textSource, textSource != null ? textSource.getGroup() : null);
    }

    public void copy(CopySource copysource, CopyInfo toFixups)
    {
        // The source must be a TextLayout, because it is cast below.
        super.copy(copysource, toFixups);
        TextLayout tl = (TextLayout)copysource;
        rootModel = tl.rootModel;
        if (tl.copyModel != null) {
            // An existing copyModel is overwritten in place; otherwise the source's copy is cloned
            // with the same fixups.
            if (copyModel == null) {
                copyModel = (RichText) tl.copyModel.clone(toFixups);
            } else {
                copyModel.copy(tl.copyModel, toFixups);
            }
        }
        // Keeps the source's choice: if its model was its root, this copy shows the shared root,
        // otherwise its own copyModel.
        if (tl.model == tl.rootModel) {
            model = rootModel;
        } else {
            model = copyModel;
        }
        textSource = tl.textSource;
        // Dirty flags are copied, but line items, cachedSize and the last extents keep this
        // object's own values. The copy's next layout therefore depends on those flags.
        dirtyFlags = tl.dirtyFlags;
    }

    // Text of the current model.
    private CharBuffer getTextBuffer() {
        // Requires a non-null model.
        return model.getCharBuffer();
    }

    /**
     * Passes the value straight to model.getFont, which callers here use with font indices, as
     * getFontForChar and the loops over getNumFonts show.
     */
    private Font getFontAt(int iCharacterPosition) {
        return model.getFont(iCharacterPosition);
    }

    /**
     * Converts a character position to the index of its font run, then fetches that run's font.
     */
    private Font getFontForChar(int i) {
        return getFontAt(model.getFontIndex(i));
    }

    private void applyFont(DrawContext ctx, Font font) {
        if (ctx != null) {
            // A scale of 100 at the device's own vertical resolution needs no scaling, so the
            // plain setFont is used. Any other scale or font resolution goes through the scaled
            // overload.
            if ((ctx.getFontScale() == 100 && ctx.getFontRes() == ctx.getLogPixelsY()) ) {
                ctx.setFont(font);
            } else {
                ctx.setFont(font, ctx.getFontScale(), ctx.getFontRes());
            }
        } else {
            // Without a context the font goes to fillFormat at its current scale and resolution,
            // which rebuilds its java.awt font. With neither, nothing is applied.
            if (fillFormat != null) {
                fillFormat.setFont(font, null, fillFormat.getFontScale(), fillFormat.getFontRes());
            }
        }
    }

    private void applyFontAt(DrawContext ms, int iCharacterPosition) {
        applyFont(ms, getFontForChar(iCharacterPosition));
    }

    /**
     * Height goes in the upper 32 bits and width in the lower. For example, height 20 and width
     * 100 pack to 20 * 4294967296 + 100 = 85899346020. findLineEnd reuses the same packing for two
     * character indices.
     */
    private long packSize(int height, int width) {
        return (long) height << 32 | width;
    }

    private int unpackHeight(long size) {
        // Recovers the upper 32 bits. layoutWords also uses it to read the last visible character
        // index returned by findLineEnd.
        int height = (int) (size >> 32);
        return height;
    }

    private int unpackWidth(long size) {
        // Masking keeps only the lower 32 bits, so width 100 packed with height 20 comes back as
        // 100.
        int width = (int) (size & 0xffffffffL);
        return width;
    }

    /**
     * Finds the end of one breakable segment starting at iStart and returns packSize(last, next).
     * The upper half is the last character not flagged with bit 0x100000, the space bit counted
     * elsewhere; the lower half is where the next segment starts. CR, LF, CRLF or LFCR ends the
     * segment and is consumed. Otherwise a break falls before a character that lacks bit 0x40000
     * when the character before it lacked bit 0x20000.
     */
    private long findLineEnd(CharBuffer lb, int iStart, int[] attrInfo) {
        int iLastC = iStart;
        int iEnd = iStart;
        // Starts true, so the first character can never cause a break and every segment holds at
        // least one character.
        boolean bPriorTrailing = true;
        while (iEnd < lb.m_nLength) {
            if (lb.charAt(iEnd) == '\r') {
                // A segment that is only a line ending keeps iLastC at iStart, which is the break
                // character itself.
                if (iEnd > iStart) {
                    iLastC = iEnd -1;
                }
                iEnd += 1;
                // CR followed by LF is consumed as one ending, so the next segment starts after
                // both.
                if ((iEnd < lb.m_nLength) && (lb.charAt(iEnd) == '\n')) {
                    iEnd += 1;
                }
                return packSize(iLastC, iEnd);
            } else {
                if (lb.charAt(iEnd) == '\n') {
                    if (iEnd > iStart) {
                        iLastC = iEnd -1;
                    }
                    iEnd += 1;
                    if ((iEnd < lb.m_nLength) && (lb.charAt(iEnd) == '\r')) {
                        iEnd+=1;
                    }
                    return packSize(iLastC, iEnd);
                } else {
                    // Check for line break opportunity.
                    int iAttr = attrInfo[iEnd];
                    // Break before this character: the segment ends at the last non-space
                    // character and the next one begins here.
                    if (!bPriorTrailing && ((iAttr & 0x40000) == 0)) {
                        return packSize(iLastC, iEnd);
                    }
                    // Characters flagged as spaces do not move iLastC, so trailing spaces stay in
                    // the segment without extending its measured end.
                    if ((iAttr & 0x100000) == 0) {
                        iLastC = iEnd;
                    }
                    bPriorTrailing = ((iAttr & 0x20000) != 0);
                }
            }
            iEnd += 1;
        }

        // Reaching the end of the text with no break, the next-segment position is the text
        // length.
        return packSize(iLastC, lb.m_nLength);
    }

    /**
     * Gets the space between lines in TWIPs.
     *
     * @return an integer spacing in TWIPs.
     */
    public int getInterLineSpacing() {
        // Returns 0 without a model. A nonzero value replaces the font leading in computeAscent
        // and is added to the text height in measureHeight.
        return (model != null) ? model.getStyle().getInterLineSpacing() : 0;
    }

    /**
     * Ascent for the font currently applied. With a context, the leading is added when no spacing
     * is set, otherwise the spacing in device pixels. Without a context, fillFormat's ascent is
     * used plus the spacing divided by 20 and rounded half up, so 30 gives 1.5 and then 2.
     * fillFormat must be non-null when ms is null.
     */
    private int computeAscent(DrawContext ms) {
        int iLineSpacing = getInterLineSpacing();
        int iAscent;
        if (ms != null) {
            iAscent = ms.getTextAscent();
            if (iLineSpacing == 0) {
                iAscent += ms.getLeading();
            } else {
                iAscent += ms.twips2DeviceY(iLineSpacing);
            }
        } else {
            iAscent = fillFormat.getTextAscent();
            if (iLineSpacing != 0) {
                double iSpacing = iLineSpacing/20.0;
                iAscent += (int)(iSpacing+0.5);
            }
        }
        return iAscent;
    }

    /**
     * Applies the font of each run between iStart and iEnd, both inclusive, and keeps the largest
     * ascent. The last run's font stays applied on the context.
     */
    private int maxAscent(DrawContext ms, int iStart, int iEnd) {
        applyFontAt(ms, iStart);
        int iMaxAscent = computeAscent(ms);
        iStart++;
        while (iStart <= iEnd) {
            applyFontAt(ms, iStart);
            if (computeAscent(ms) > iMaxAscent) {
                iMaxAscent = computeAscent(ms);
            }
            // Jumps to the character after the current font run, never past iEnd + 1, so each run
            // is sampled rather than every character.
            iStart = Math.min(iEnd, getRunEnd(iStart)) + 1;
        }
        return iMaxAscent;
    }

    /**
     * Trims lineItems to lineItemCount, then fills in each line's space count and ascent, which
     * the break routines leave unset. The space count reads attrInfo for every character of every
     * line.
     */
    private void finishLineItems(DrawContext ms, int[] attrInfo) {
        if (attrInfo == null) {
            for (int i=0; i < lineItems.length; i++) {
                lineItems[i] = null;
            }
            lineItems=null;
        } else {
            // The break routines grow the array ten slots at a time. Surplus slots are dropped
            // here and the old array's references cleared.
            if (lineItemCount != lineItems.length) {
                LineItem[] newitems = new LineItem[lineItemCount];
                System.arraycopy(lineItems, 0, newitems, 0, lineItemCount);
                for (int i=0; i < lineItems.length; i++) {
                    lineItems[i] = null;
                }
                lineItems = newitems;
            }
        }

        for (int j = 0; j < lineItems.length; j++) {
            int iStart = lineItems[j].m_iStart;
            int iEnd = lineItems[j].m_iEnd;
            int iNumSpaces = 0;
            while (iStart <= iEnd) {
                if ((attrInfo[iStart] & 0x100000) != 0) {
                    iNumSpaces++;
                }
                iStart++;
            }
            lineItems[j].m_iNumSpaces = iNumSpaces;
            lineItems[j].m_iAscent = maxAscent(ms, lineItems[j].m_iStart, lineItems[j].m_iEnd);
        }

        // A lone line is stretched to cover the whole text and remeasured. For the text abc
        // followed by a newline, paragraph layout ends the only line at index 2, and here it
        // becomes 3.
        if ((lineItems != null) && (lineItems.length == 1) &&
            (lineItems[0] != null) && (lineItems[0].m_iEnd != getTextBuffer().m_nLength -1)) {
            lineItems[0].m_iEnd = getTextBuffer().m_nLength - 1;
            long lSize = measureSpan(ms, lineItems[0].m_iStart, lineItems[0].m_iEnd, attrInfo);
            lineItems[0].m_iWidth = unpackWidth(lSize);
            lineItems[0].m_iHeight = unpackHeight(lSize);
        }

    }

    /*package*/ LineItem getLineItem(int index) {
        // Returns the stored item only when the slot exists and is filled, otherwise a new
        // LineItem. The layout routines call it with lineItemCount to reuse items left from the
        // previous layout.
        if ((lineItems != null) && (index >= 0) && (index < lineItems.length) && lineItems[index] != null) {
            return lineItems[index];
        }
        return new LineItem();
    }

    /**
     * Appends at lineItemCount, starting with ten slots and growing by ten when full.
     */
    private void addLineItem(LineItem li) {
        LineItem[] tmpLines = null;
        if (lineItems == null) {
            lineItems = new LineItem[10];
            lineItemCount = 0;
        } else {
            if (lineItemCount >= lineItems.length) {
                tmpLines = lineItems;
                lineItems = new LineItem[lineItems.length+10];
                System.arraycopy(tmpLines, 0, lineItems, 0, tmpLines.length);
            }
        }
        lineItems[lineItemCount++] = li;
    }

    /**
     * Stores the finished line and starts an empty line at iEnd in the next slot, reusing any item
     * left there. It applies the font of that character so the next measurement starts with it.
     */
    private LineItem splitLine(DrawContext ms, LineItem li, int iEnd) {
        addLineItem(li);
        li = getLineItem(lineItemCount);
        applyFontAt(ms, iEnd);
        li.m_iEnd = iEnd;
        li.m_iStart = iEnd;
        li.m_iWidth = 0;
        li.m_iHeight = 0;
        li.m_iNumSpaces = 0;
        li.m_bEndOfPara = false;
        return li;
    }

    TextLayoutInfo getLayoutInfo() {
        if (layoutInfo == null) {
            layoutInfo = TextLayoutInfo.getTextLayoutInfo(uiLocale);
        }
        return layoutInfo;
    }

    /**
     * With a text source, the attribute array comes from it on every call; otherwise the locale
     * layout info fills cachedAttributes, which is kept for reuse. Entries line up with character
     * positions in lbText.
     */
    private int[] getAttributes(CharBuffer lbText) {
        if (textSource != null) {
            return textSource.getTextLayoutInfo(lbText);
        } else {
            cachedAttributes = getLayoutInfo().getTextLayoutInfo(cachedAttributes, lbText);
            return cachedAttributes;
        }
    }

    /**
     * Last character index of the font run containing iPosition, found as the start of the next
     * run minus one. For the last run, or when there are no fonts, it returns the text length, one
     * past the last index, and callers clip that with Math.min.
     */
    private int getRunEnd(int iPosition) {
        if (model.getNumFonts() == 0) {
            return getTextBuffer().m_nLength;
        }
        int iIndex = model.getFontIndex(iPosition);
        iIndex += 1;
        return (iIndex >= model.getNumFonts()) ?
               getTextBuffer().m_nLength :
               model.getFontPos(iIndex)-1;
    }

    /**
     * True only when the model's style requests it; measureChars then measures through
     * getTextWidthWithRotation with the current orientation.
     */
    private boolean hasTextWidthKludge() {
        return (model != null) && (model.getStyle() != null) &&
               model.getStyle().isTextWidthKludge();
    }

    /**
     * iEnd here is a character count, not an end index. An empty or missing buffer, or a count of
     * zero or less, measures 0, and so does a null context with no fillFormat.
     */
    private int measureChars(DrawContext ms, CharBuffer lbText,
                             int iStart, int iEnd) {
        if ((lbText != null) &&
            (lbText.m_chars != null) &&
            (lbText.m_nLength > 0) &&
            (iEnd > 0)) {
            if (ms != null) {
                return (hasTextWidthKludge() ?
                        ms.getTextWidthWithRotation(lbText.m_chars, iStart, iEnd,
                                                    getOrientation(ms)) :
                        ms.getTextWidth(lbText.m_chars, iStart, iEnd));
            } else if (fillFormat != null) {
                return fillFormat.width(lbText, iStart, iEnd);
            }
        }
        return 0;
    }

    private int measureRange(DrawContext ms, int iStart, int iEnd) {
        // Converts an inclusive range to a count: characters 3 through 7 are 5 characters.
        return measureChars(ms, getTextBuffer(), iStart, iEnd - iStart + 1);
    }

    /**
     * Height of the font currently applied, plus any nonzero inter-line spacing. With a context
     * the spacing is converted to device pixels; through fillFormat it is divided by 20 and
     * rounded half up.
     */
    private int measureHeight(DrawContext ms) {
        int iSpacing = getInterLineSpacing();
        int iHeight;
        if (ms != null) {
            iHeight = ms.getTextHeight();
            if (iSpacing != 0) {
                iHeight += ms.twips2DeviceY(iSpacing);
            }
        } else {
            iHeight = fillFormat.getTextHeight();
            if (iSpacing != 0) {
                double dSpacing = iSpacing/20.0;
                iHeight += (int)(dSpacing + 0.5);
            }
        }
        return iHeight;
    }

    /**
     * Walks the inclusive range one font run at a time, applying each run's font, summing the
     * widths and keeping the tallest height, and returns them packed.
     */
    private long measureRun(DrawContext ms, int iStart, int iEnd) {   // Inclusive positioning.
        int iWidth = 0;
        int iHeight = 0;
        while (iStart <= iEnd) {
            int iRunEnd = Math.min(iEnd, getRunEnd(iStart));
            applyFontAt(ms, iStart);
            iWidth += measureRange(ms, iStart, iRunEnd);
            iHeight = Math.max(iHeight, measureHeight(ms));
            iStart = iRunEnd + 1;
        }
        return packSize(iHeight, iWidth);
    }

    /**
     * Returns the first index after iStart whose attribute lacks bit 0x200000, or the text length.
     * A character carrying that bit stays with the one before it, so the result is the exclusive
     * end of one unbreakable cluster.
     */
    private int findRunBoundary(int iStart, int[] attrInfo) {
        int iEnd = iStart;
        iEnd += 1;
        int lastPos = getTextBuffer().m_nLength;
        while (iEnd < lastPos) {
            if ((attrInfo[iEnd] & 0x200000) == 0) {
                return iEnd;
            }
            iEnd += 1;
        }
        return lastPos;

    }

    /**
     * Measures text for a vertical column. Each cluster is measured as a horizontal run; its
     * height is added to the column length, and the column thickness grows to at least 1.2 times
     * the run width, rounded half up. A cluster 10 wide and 12 high adds 12 to the length and
     * makes the thickness at least 12. The result packs thickness above and length below.
     */
    private long measureWrappedRun(DrawContext ms, int iStart, int iEnd, int[] attrInfo) {    // Inclusive positioning.
        int iWidth = 0;
        int iHeight = 0;
        while (iStart <= iEnd) {
            // Clusters are clipped to iEnd: iEnd + 1 is the exclusive bound before the -1 turns it
            // back into an inclusive end.
            int iRunEnd = Math.min(findRunBoundary(iStart, attrInfo), iEnd + 1) - 1;
            long lSpanSize = measureRun(ms, iStart, iRunEnd);
            int iSpanHeight = unpackHeight(lSpanSize);
            int iSpanWidth = unpackWidth(lSpanSize);
            iWidth += iSpanHeight;
            iHeight = Math.max(iHeight, Math.max((int) (iSpanWidth * 1.2 + 0.5), iSpanHeight));
            iStart = iRunEnd + 1;
        }
        return packSize(iHeight, iWidth);
    }

    /**
     * Orientation type from the model, or 0 without one. Type 1 becomes 4 for the alternate locale
     * family. Types 0 and 1 pass as they are; any other type passes only when the context can
     * rotate text and falls back to 0 otherwise. The fillFormat path never rotates.
     */
    private int getOrientation(DrawContext ms) {
        int iOrientation = (model != null) ? model.getOrientationType() : 0;
        if (alternateOrientation && (iOrientation == 1)) {
            iOrientation = 4;
        }
        return ((iOrientation == 0) ||
                (iOrientation == 1) ||
                isVerticalOrientation(ms))
               ? iOrientation
               : 0;
    }

    /**
     * Rotation in degrees from the model, mapped from 91 to 90 for the alternate locale family, or
     * 0 when the target cannot rotate. Needs a non-null model.
     */
    private int getRotation(DrawContext ms) {
        int iRotation = model.getOrientationValue();
        if (alternateOrientation && (iRotation == 91)) {
            iRotation = 90;
        }
        return (isVerticalOrientation(ms)) ? iRotation : 0;
    }

    /**
     * Only column orientation 1 measures with measureWrappedRun; every other orientation measures
     * a horizontal run.
     */
    private long measureSpan(DrawContext ms, int iStart, int iEnd, int[] attrInfo) {  // Inclusive positioning.
        return (getOrientation(ms) != 1) ?
               measureRun(ms, iStart, iEnd) :
               measureWrappedRun(ms, iStart, iEnd, attrInfo);
    }

    /**
     * In column orientation 1 lines run down the page, so the limit there is the available height
     * Y; in all other orientations it is X.
     */
    private boolean exceedsExtent(DrawContext ms, int iWidth, int X, int Y) {
        return (getOrientation(ms) != 1) ?
               iWidth > X :
               iWidth > Y;
    }

    /**
     * An exact match with the limit makes the callers start a new line right after the span, since
     * nothing more fits.
     */
    private boolean atLimit(DrawContext ms, int iWidth, int X, int Y) {
        return (getOrientation(ms) != 1) ?
               iWidth == X :
               iWidth == Y;
    }

    // Layout by breaking at paragraph boundaries.
    private void layoutParagraphs(DrawContext ms, int X, int Y, int[] attrInfo) {
        // Splits only at CR and LF, giving one line per paragraph whatever the width; X and Y are
        // not consulted. Each line ends before its break character and is flagged end-of-paragraph
        // unless it reaches the end of the text.
        CharBuffer lb = getTextBuffer();
        int iSpanStart = 0;
        int iEnd;
        int nLen = lb.m_nLength;
        long lSize;
        while (iSpanStart < nLen) {
            for (iEnd = iSpanStart; (iEnd < nLen) &&
                 (lb.m_chars[iEnd] != '\n') &&
                 (lb.m_chars[iEnd] != '\r'); iEnd++) ;
            LineItem li = getLineItem(lineItemCount);
            li.m_iStart = iSpanStart;
            li.m_iEnd = iEnd - 1;
            lSize = measureSpan(ms, iSpanStart, iEnd - 1, attrInfo);
            li.m_iWidth = unpackWidth(lSize);
            li.m_iHeight = unpackHeight(lSize);
            li.m_bEndOfPara = (iEnd < nLen);
            li.m_iNumSpaces = 0;
            addLineItem(li);

            // A CRLF or LFCR pair counts as one break. The length check makes sure the second
            // character exists before it is read.
            if (iEnd < (nLen-1)) {
                if (lb.m_chars[iEnd] == '\n') {
                    if (lb.m_chars[iEnd + 1] == '\r') {
                        iEnd += 1;
                    }
                } else {
                    if ((lb.m_chars[iEnd] == '\r') && (lb.m_chars[iEnd + 1] == '\n')) {
                        iEnd += 1;
                    }
                }
            }

            // An empty paragraph between two breaks gives a line whose end is one less than its
            // start, which draws nothing.
            iSpanStart = iEnd + 1;
        }
    }

    // Layout by breaking at character boundaries.
    private void layoutCharacters(DrawContext ms, int X, int Y, int[] attrInfo) {
        // Packs whole clusters onto each line and starts a new line at the cluster that would
        // overflow the extent. The line is seeded with the first character measured on its own.
        CharBuffer lb = getTextBuffer();
        long lSpanSize = measureSpan(ms, 0, 0, attrInfo);
        LineItem li = getLineItem(0);
        li.m_iStart = 0;
        li.m_iEnd = 0;
        li.m_iWidth = unpackWidth(lSpanSize);
        li.m_iHeight = unpackHeight(lSpanSize);
        li.m_bEndOfPara = false;
        li.m_iNumSpaces = 0;
        int iEnd = findRunBoundary(li.m_iStart, attrInfo) - 1;
        int iClusterStart = 0;
        while (iEnd < lb.m_nLength) {
            lSpanSize = measureSpan(ms, li.m_iStart, iEnd, attrInfo);
            // The cluster just added overflowed, so the line is closed before it and the span is
            // remeasured from the new line's start.
            if (exceedsExtent(ms, unpackWidth(lSpanSize), X, Y)) {
                li = splitLine(ms, li, iClusterStart);
                lSpanSize = measureSpan(ms, li.m_iStart, iEnd, attrInfo);
            }
            li.m_iEnd = iEnd;
            li.m_iWidth = unpackWidth(lSpanSize);
            li.m_iHeight = unpackHeight(lSpanSize);
            iEnd += 1;
            boolean bAdd = true;
            // An exact fit closes the line after this cluster. bAdd then stops the empty line that
            // splitLine opened from being added when the text ends here.
            if (atLimit(ms, unpackWidth(lSpanSize), X, Y)) {
                li = splitLine(ms, li, iEnd);
                bAdd = false;
            }
            if (iEnd >= lb.m_nLength) {
                if (bAdd) {
                    addLineItem(li);
                }
                return;
            }
            // Remembers where the next cluster begins, so an overflow can break right before it.
            iClusterStart = iEnd;
            iEnd = findRunBoundary(iEnd, attrInfo) - 1;
        }
    }

    // Layout by breaking at word boundaries.
    private void layoutWords(DrawContext ms, int X, int Y, int[] attrInfo) {
        // Fills each line with whole segments from findLineEnd. A segment that does not fit after
        // earlier ones moves to a new line. A segment that does not fit even alone is split by
        // clusters when character wrap is on, or left to overflow otherwise. bLineSpan records
        // whether the current line already holds a segment.
        CharBuffer lb = getTextBuffer();
        applyFont(ms, getFontAt(0));
        LineItem li = getLineItem(0);
        li.m_iStart = 0;
        li.m_iEnd = 0;
        li.m_iWidth = 0;
        li.m_iHeight = 0;
        li.m_bEndOfPara = false;
        li.m_iNumSpaces = 0;
        boolean bLineSpan = false;
        int iLineSpanStart = 0;
        while (true) {
            // The upper half is the segment's last visible character, the lower half where the
            // next segment begins.
            long lSize = findLineEnd(lb, iLineSpanStart, attrInfo);
            int iEnd = unpackHeight(lSize);
            int iEndLimit = unpackWidth(lSize);
            // Measures from the first character of the current line through this segment, so the
            // test covers everything already on the line.
            long lSpanSize = measureSpan(ms, li.m_iStart, iEnd, attrInfo);
            int iSpanWidth = unpackWidth(lSpanSize);
            int iSpanHeight = unpackHeight(lSpanSize);
            if (exceedsExtent(ms, iSpanWidth, X, Y)) {
                if (!bLineSpan) {
                    // Character wrap rebuilds the line from its first cluster and adds clusters
                    // while they fit; the rest of the text continues on a new line.
                    if (model.isCharacterWrap()) {
                        lSpanSize = measureSpan(ms, li.m_iStart, li.m_iStart, attrInfo);
                        li.m_iEnd = li.m_iStart;
                        li.m_iWidth = unpackWidth(lSpanSize);
                        li.m_iHeight = unpackHeight(lSpanSize);
                        li.m_bEndOfPara = false;
                        li.m_iNumSpaces = 0;
                        iEnd = findRunBoundary(li.m_iStart, attrInfo) - 1;
                        while (iEnd < lb.m_nLength) {
                            lSpanSize = measureSpan(ms, li.m_iStart, iEnd, attrInfo);
                            if (exceedsExtent(ms, unpackWidth(lSpanSize), X, Y)) {
                                break;
                            }
                            li.m_iEnd = iEnd;
                            li.m_iWidth = unpackWidth(lSpanSize);
                            li.m_iHeight = unpackHeight(lSpanSize);
                            iEnd += 1;
                            if (iEnd >= lb.m_nLength) {
                                addLineItem(li);
                                return;
                            }
                            iEnd = findRunBoundary(iEnd, attrInfo) - 1;
                            // An exact fit ends the line here, after iEnd has already moved on to
                            // the next cluster.
                            if (atLimit(ms, unpackWidth(lSpanSize), X, Y)) {
                                break;
                            }
                        }
                        // The next line starts right after the last cluster placed on this one.
                        iLineSpanStart = li.m_iEnd + 1;
                        li = splitLine(ms, li, iLineSpanStart);
                        if (iLineSpanStart >= lb.m_nLength) {
                            return;
                        }
                    } else {
                        // Without character wrap, the oversized segment stays whole on its own
                        // line and overflows the extent.
                        li.m_iEnd = iEnd;
                        li.m_iWidth = iSpanWidth;
                        li.m_iHeight = iSpanHeight;
                        iEnd = iEndLimit - 1;
                        li.m_bEndOfPara =
                              ((iEnd >= 0) && (iEnd < lb.m_nLength)) &&
                              ((lb.m_chars[iEnd] == '\n') ||
                               (lb.m_chars[iEnd] == '\r'));
                        iLineSpanStart = iEndLimit;
                        if (iLineSpanStart >= lb.m_nLength) {
                            addLineItem(li);
                            return;
                        }
                        li = splitLine(ms, li, iLineSpanStart);
                    }
                } else {
                    // The span does not fit after the words already on the line; retry it on a new line.
                    li = splitLine(ms, li, iLineSpanStart);
                    // The segment is retried on the fresh line, which now counts as empty, so it
                    // may overflow there alone if it must.
                    bLineSpan = false;
                }
            } else {
                // The segment fits and is appended just by moving the line end, because the
                // measurement already started at the line's first character.
                bLineSpan = true;
                li.m_iEnd = iEnd;
                // A line holding only a break character gets m_iEnd = -1, so drawing loops skip it
                // and only its height counts.
                if ((li.m_iStart == li.m_iEnd) &&
                    ((lb.m_chars[li.m_iStart] == '\n') ||
                     (lb.m_chars[li.m_iStart] == '\r'))) {
                    li.m_iEnd = -1;
                }
                li.m_iWidth = iSpanWidth;
                li.m_iHeight = iSpanHeight;
                iEnd = iEndLimit - 1;
                li.m_bEndOfPara = ((iEnd >= 0) && (iEnd < lb.m_nLength)) &&
                                  ((lb.m_chars[iEnd] == '\n') ||
                                   (lb.m_chars[iEnd] == '\r'));
                iLineSpanStart = iEndLimit;
                if (iLineSpanStart >= lb.m_nLength) {
                    // When the text ends with a break, one more line holding just that break
                    // character is added. Its height is measured and its width left at 0, so a
                    // trailing break takes up a line.
                    if (li.m_bEndOfPara) {
                        LineItem liPara = splitLine(ms, li, iEnd);
                        lSpanSize = measureSpan(ms, iEnd, iEnd, attrInfo);
                        liPara.m_iHeight = unpackHeight(lSpanSize);
                        addLineItem(liPara);
                    } else {
                        addLineItem(li);
                    }
                    return;
                }
                // A paragraph end or an exact fit closes the line, and the next segment starts a
                // new one.
                if (li.m_bEndOfPara ||
                    atLimit(ms, iSpanWidth, X, Y)) {
                    bLineSpan = false;
                    li = splitLine(ms, li, iLineSpanStart);
                }
            }
        }
    }

    /**
     * Resolution used for the layout cache check: the context's own, fillFormat's measurement
     * resolution, or 0 with neither.
     */
    private int getLogPixelsX(DrawContext ms) {
        if (ms != null) {
            return ms.getLogPixelsX();
        } else {
            if (fillFormat != null) {
                return fillFormat.getLogPixelsX();
            }
        }
        return 0;
    }

    private int getLogPixelsY(DrawContext ms) {
        if (ms != null) {
            return ms.getLogPixelsY();
        } else {
            if (fillFormat != null) {
                return fillFormat.getLogPixelsY();
            }
        }
        return 0;
    }

    /**
     * Rebuilds lineItems only when needsLayout asks for it. For orientations 2 and 3 the extents
     * are swapped first, so lines break against the height. The new extents and resolutions are
     * stored before breaking, so later needsLayout calls compare against them.
     */
    private void layoutLines(DrawContext ms, int X, int Y) {
        if (needsLayout(ms, X, Y)) {
            boolean bGetAttributes = false;
            int iOrientation = getOrientation(ms);
            switch (iOrientation) {
                case 2:
                case 3: {
                    int temp = X;
                    X = Y;
                    Y = temp;
                    break;
                }
            }
            lastLogPixelsX = getLogPixelsX(ms);
            lastLogPixelsY = getLogPixelsY(ms);
            lastWidth = X;
            lastHeight = Y;
            // Clears every dirty bit; anything that changes the text or style must call setDirty
            // again.
            dirtyFlags = 0;
            lineItemCount = 0;
            targetWidth = X;
            int[] attrInfo = null;
            // Any model set by copy is replaced by the root model for layout.
            model = rootModel;
            if ((getTextBuffer() != null) && (getTextBuffer().m_nLength > 0)) {
                attrInfo = getAttributes(getTextBuffer());
                // Only the first character's attribute decides whether the locale layout info
                // transforms the text after layout. Bit 0x20000000 counts only while digit
                // substitution is active.
                int iAttr = attrInfo[0];
                if (((iAttr & 0x10000000) != 0)
                    || (((iAttr & 0x20000000) != 0) && hasDigitSubstitution)) {
                    bGetAttributes = true;
                }
                // Word wrap takes precedence over character wrap when both are set, and drawText
                // always sets them together.
                if (model.isWordWrap()) {
                    layoutWords(ms, X, Y, attrInfo);
                } else if (model.isCharacterWrap()) {
                    layoutCharacters(ms, X, Y, attrInfo);
                } else {
                    layoutParagraphs(ms, X, Y, attrInfo);
                }
            }
            finishLineItems(ms, attrInfo);
            if (bGetAttributes) {
                getLayoutInfo().transformText(this, attrInfo);
            }
        }
    }

    /**
     * Draws an inclusive range on one baseline, one font run at a time. X advances by each run's
     * measured width only while more of the range remains.
     */
    private void drawRunRange(DrawContext ms, int iX, int iY, int iStart,
                              int iEnd, int iAscent) {
        CharBuffer lb = getTextBuffer();
        iY += iAscent;   // Draw on baseline.
        while (iStart <= iEnd) {
            int iRunEnd = Math.min(iEnd, getRunEnd(iStart));
            applyFontAt(ms, iStart);
            ms.drawChars(lb, iStart, iRunEnd - iStart + 1, iX, iY);
            if (iRunEnd < iEnd) {
                iX += measureRange(ms, iStart, iRunEnd);
            }
            iStart = iRunEnd + 1;
        }

    }

    private void drawLineItem(DrawContext ms, int iX, int iY, int lineIndex) {
        drawRunRange(ms, iX, iY, lineItems[lineIndex].m_iStart,
                     lineItems[lineIndex].m_iEnd, lineItems[lineIndex].m_iAscent);
    }

    /**
     * Index of the first character in the inclusive range flagged as a space, or iEnd when there
     * is none. Callers therefore stop each piece at the next space or at the line end.
     */
    private int findNextSpace(int iStart, int iEnd, int[] attrInfo) {
        while (iStart <= iEnd) {
            if ((attrInfo[iStart] & 0x100000) != 0) {
                return iStart;
            }
            iStart += 1;
        }
        return iEnd;
    }

    /**
     * Spreads the gap between the target width and the line width over the line's spaces. A gap of
     * 10 over 3 spaces gives each space 3 extra pixels and the first one a fourth, 10 in total.
     * Lines that end a paragraph, have no spaces or already fit exactly are drawn unchanged.
     */
    private void drawJustified(DrawContext ms, int iX, int iY, int lineIndex,
                               int iWidth) {
        // If need be, expand spaces equally to justify line.
        if ((lineItems[lineIndex].m_iNumSpaces > 0) &&
            (iWidth != lineItems[lineIndex].m_iWidth) && !lineItems[lineIndex].m_bEndOfPara
           ) {
            int iStart = lineItems[lineIndex].m_iStart;
            int iEnd = lineItems[lineIndex].m_iEnd;
            CharBuffer lb = getTextBuffer();
            int[] attrInfo = getAttributes(lb);
            iY += lineItems[lineIndex].m_iAscent;   // Draw on baseline.
            int increment = (iWidth - lineItems[lineIndex].m_iWidth) /
                            lineItems[lineIndex].m_iNumSpaces;
            int modulus = (iWidth - lineItems[lineIndex].m_iWidth) %
                          lineItems[lineIndex].m_iNumSpaces;
            while (iStart <= iEnd) {
                int iSpace = findNextSpace(iStart, iEnd, attrInfo);
                // Each piece stops at the next space, at the end of its font run or at the line
                // end, whichever comes first, so extra space is added only after whole pieces.
                int iRunEnd = Math.min(iSpace, Math.min(iEnd, getRunEnd(iStart)));
                applyFontAt(ms, iStart);
                ms.drawChars(lb, iStart, iRunEnd - iStart + 1, iX, iY);
                if (iRunEnd < iEnd) {
                    iX += measureRange(ms, iStart, iRunEnd);
                    if (iRunEnd == iSpace) {
                        iX += increment;
                        if (modulus > 0) {
                            iX++;
                            modulus--;
                        }
                    }
                }
                iStart = iRunEnd + 1;
            }
        } else {
            // Leave line as is.
            drawLineItem(ms, iX, iY, lineIndex);
        }
    }

    /**
     * Draws horizontal lines from top to bottom. Vertical alignment 1 centres the block, 2 puts it
     * at the bottom and 3 spreads the spare height between lines. Horizontal alignment 1, 2, 3 and
     * 5 draw lines left, centred, right or justified; any other value draws nothing.
     */
    private void drawLines(DrawContext ms, int iX, int iY, int iWidth,
                           int iHeight) {
        int i, iLineHeight = 0;
        int iSpacing = 0;
        int iVExtra = 0;
        int iVJust = model.getVerticalAlignment();
        int iHJust = model.getHorizontalAlignment();

        if (iVJust != 0) {
            int iOrigY = iY;
            for (i = 0; i < lineItems.length; i++) {
                iLineHeight += lineItems[i].m_iHeight;
            }
            switch (iVJust) {
                case 1: {
                    iY += ((iHeight - iLineHeight) / 2);
                    break;
                }
                case 2: {
                    iY += (iHeight - iLineHeight);
                    break;
                }
                // Four lines totalling 71 pixels in a height of 100 leave 29 spare pixels: 9 per
                // gap with 2 left over, which the first two gaps take one each. A negative gap,
                // from text taller than the box, is dropped.
                case 3: {
                    if (lineItems.length > 1) {
                        iSpacing = ((iHeight - iLineHeight) /
                                    (lineItems.length - 1));
                        iVExtra = ((iHeight - iLineHeight) %
                                   (lineItems.length - 1));
                        if (iSpacing < 0) {
                            iSpacing = iVExtra = 0;
                        }
                    }
                }
            }   // end switch.
            // With top-line adjustment, centring or bottom alignment may not push the text above
            // the box; the block then starts at the top.
            if ((iOrigY > iY) && model.isTopLineAdjustment()) {
                iY = iOrigY;
            }
        }

        for (i = 0; i < lineItems.length; i++) {
            switch (iHJust) {
                case 1: {
                    drawLineItem(ms, iX, iY, i);
                    break;
                }
                case 2: {
                    drawLineItem(ms, iX + ((iWidth - lineItems[i].m_iWidth) / 2),
                                 iY, i);
                    break;
                }
                case 3: {
                    drawLineItem(ms, iX + (iWidth - lineItems[i].m_iWidth), iY, i);
                    break;
                }
                case 5: {
                    drawJustified(ms, iX, iY, i, iWidth);
                    break;
                }
            }
            iY += lineItems[i].m_iHeight + iSpacing;
            if (iVExtra > 0) {
                iVExtra--;
                iY++;
            }
        }
    }

    /**
     * Draws one line turned a quarter turn, upward for iSign -1 and downward for +1. Runs advance
     * along Y by their widths, and the baseline is offset by the line's ascent across X.
     */
    private void drawRotatedRun(DrawContext ms, int iX, int iY, int lineIndex,
                                int iSign) {
        int iStart = lineItems[lineIndex].m_iStart;
        int iEnd = lineItems[lineIndex].m_iEnd;
        CharBuffer lb = getTextBuffer();
        int iBaseline = iSign * lineItems[lineIndex].m_iAscent;   // Draw on baseline.
        while (iStart <= iEnd) {
            int iRunEnd = Math.min(iEnd, getRunEnd(iStart));
            applyFontAt(ms, iStart);
            ms.drawChars(lb, iStart, iRunEnd - iStart + 1, iX - iBaseline, iY, iSign * (Math.PI / 2.0));
            if (iRunEnd < iEnd) {
                iY += iSign * measureRange(ms, iStart, iRunEnd);
            }
            iStart = iRunEnd + 1;
        }
    }

    /**
     * Spreads spaces the same way as drawJustified, but along Y and scaled by iSign; each leftover
     * pixel moves one step in the reading direction.
     */
    private void drawRotatedJustified(DrawContext ms, int iX, int iY,
                                      int lineIndex, int iSpan, int iSign) {

        // If need be, expand spaces equally to justify line.
        if ((lineItems[lineIndex].m_iNumSpaces > 0) &&
            (iSpan != lineItems[lineIndex].m_iWidth) && !lineItems[lineIndex].m_bEndOfPara
           ) {
            int iStart = lineItems[lineIndex].m_iStart;
            int iEnd = lineItems[lineIndex].m_iEnd;
            CharBuffer lb = getTextBuffer();
            int[] attrInfo = getAttributes(lb);
            int iBaseline = iSign * lineItems[lineIndex].m_iAscent;   // Draw on baseline.
            int increment = iSign * ((iSpan - lineItems[lineIndex].m_iWidth) /
                                     lineItems[lineIndex].m_iNumSpaces);
            int modulus = (iSpan - lineItems[lineIndex].m_iWidth) %
                          lineItems[lineIndex].m_iNumSpaces;
            while (iStart <= iEnd) {
                int iSpace = findNextSpace(iStart, iEnd, attrInfo);
                int iRunEnd = Math.min(iSpace, Math.min(iEnd, getRunEnd(iStart)));
                applyFontAt(ms, iStart);
                ms.drawChars(lb, iStart, iRunEnd - iStart + 1, iX - iBaseline, iY, iSign * (Math.PI / 2.0));
                if (iRunEnd < iEnd) {
                    iY += (iSign * measureRange(ms, iStart, iRunEnd));
                    if (iRunEnd == iSpace) {
                        iY += increment;
                        if (modulus > 0) {
                            iY += iSign;
                            modulus--;
                        }
                    }
                }
                iStart = iRunEnd + 1;
            }
        } else {
            // Leave line as is.
            drawRotatedRun(ms, iX, iY, lineIndex, iSign);
        }
    }

    /**
     * Draws quarter-turned text as columns that step across X by their heights, rightward for
     * iSign -1 and leftward for +1. Horizontal alignment places the block of columns across X;
     * vertical alignment places each line along Y, and 3 justifies it within the height. Callers
     * pass the bottom-left corner for -1 and the top-right corner for +1.
     */
    private void drawRotated(DrawContext ms, int iX, int iY, int iWidth,
                             int iHeight, int iSign) {
        int i;
        int iVExtra = 0;
        int iSpacing = 0;
        int iVJust = model.getVerticalAlignment();
        int iHJust = model.getHorizontalAlignment();
        int iSpan = 0;
        for (i = 0; i < lineItems.length; i++) {
            iSpan += lineItems[i].m_iHeight;
        }
        int iOrigX = iX;

        // Here horizontal alignment positions the stack of columns across the box width; alignment
        // 5 spreads the spare width between columns.
        switch (iHJust) {
            case 1: {
                if (iSign == 1) {
                    iX -= (iWidth - iSpan);
                }
                break;
            }
            case 2: {
                iX -= (iSign * ((iWidth - iSpan) / 2));
                break;
            }
            case 3: {
                if (iSign != 1) {
                    iX += (iWidth - iSpan);
                }
                break;
            }
            case 5: {
                if (lineItems.length > 1) {
                    iSpacing = ((iWidth - iSpan) / (lineItems.length - 1));
                    iVExtra = (iWidth - iSpan) % (lineItems.length - 1);
                }
            }
        }   // end switch.

        // Top-line adjustment keeps the first column from moving past the box edge it is anchored
        // to.
        if (model.isTopLineAdjustment()) {
            if (iSign == 1) {
                if (iOrigX < iX) {
                    iX = iOrigX;
                }
            } else {
                if (iOrigX > iX) {
                    iX = iOrigX;
                }
            }
        }

        for (i = 0; i < lineItems.length; i++) {
            switch (iVJust) {
                case 0: {
                    if (iSign == 1) {
                        drawRotatedRun(ms, iX, iY, i, iSign);
                    } else {
                        drawRotatedRun(ms, iX, iY - (iHeight - lineItems[i].m_iWidth), i, iSign);
                    }
                    break;
                }
                case 1: {
                    drawRotatedRun(ms, iX, iY + (iSign * ((iHeight - lineItems[i].m_iWidth) / 2)), i, iSign);
                    break;
                }
                case 2: {
                    if (iSign == 1) {
                        drawRotatedRun(ms, iX, iY + (iHeight - lineItems[i].m_iWidth), i, iSign);
                    } else {
                        drawRotatedRun(ms, iX, iY, i, iSign);
                    }
                    break;
                }
                case 3: {
                    drawRotatedJustified(ms, iX, iY, i, iHeight, iSign);
                    break;
                }
            }
            iX -= iSign * (lineItems[i].m_iHeight + iSpacing);
            if (iVExtra > 0) {
                iVExtra--;
                iX -= iSign;
            }
        }
    }

    /**
     * Draws one column of upright clusters from top to bottom, centring each within the column
     * thickness and advancing Y by its height. When the line is justified, the extra space goes
     * after each cluster that holds a space, with leftover pixels handed out one at a time.
     */
    private void drawLine(DrawContext ms, int iX, int iY, int lineIndex, int iWidth) {
        int len;
        int pos;
        int iWExtra = 0;
        int iSpacing = 0;
        if ((lineItems[lineIndex].m_iNumSpaces > 0) &&
            (iWidth != lineItems[lineIndex].m_iWidth) && !lineItems[lineIndex].m_bEndOfPara
           ) {
            iSpacing = (iWidth - lineItems[lineIndex].m_iWidth) /
                       lineItems[lineIndex].m_iNumSpaces;
            iWExtra = (iWidth - lineItems[lineIndex].m_iWidth) %
                      lineItems[lineIndex].m_iNumSpaces;

        }
        pos = lineItems[lineIndex].m_iStart;
        int iEnd = lineItems[lineIndex].m_iEnd;
        int iHeight = lineItems[lineIndex].m_iHeight;
        int[] attrInfo = getAttributes(getTextBuffer());

        // Sets the shared angle to a quarter turn for the clusters drawn below through
        // drawRotatedRange.
        angle = -Math.PI / 2.0;
        while (pos <= iEnd) {
            int iEndPos = Math.min(findRunBoundary(pos, attrInfo), iEnd + 1) - 1;

            long lTextSize = measureRun(ms, pos, iEndPos);
            len = unpackWidth(lTextSize);
            // Clusters with bit 0x800000 are drawn turned through drawRotatedRange, and only when
            // ellipsize is set.
            if (ellipsize && (attrInfo[pos] & 0x800000) != 0) {
                drawRotatedRange(ms, iX + (iHeight - len)/2, iY, lineIndex, pos, iEndPos, maxAscent(ms, pos, iEndPos), attrInfo, iHeight);
            } else {
                drawRunRange(ms, iX + (iHeight - len)/2, iY, pos, iEndPos, maxAscent(ms, pos, iEndPos));
            }
            iY += unpackHeight(lTextSize);
            if ((iSpacing != 0) || (iWExtra != 0)) {
                boolean bSpace = false;
                // Looks for a space inside this cluster. This scan only decides the spacing,
                // because pos is reset after it.
                while (!bSpace && (pos <= iEndPos)) {
                    bSpace = (attrInfo[pos] & 0x100000) != 0;
                    pos++;
                }
                if (bSpace) {
                    iY += iSpacing;
                    if (iWExtra > 0) {
                        iY++;
                        iWExtra--;
                    }
                }
            }
            pos = iEndPos + 1;
        }
    }

    /**
     * Lays columns side by side, left to right, or right to left when ellipsize is set, which
     * moves the block's start to the right edge of the text. Vertical alignment places each column
     * within the height; alignment 3 makes the full height the justification target.
     */
    private void drawColumns(DrawContext ms, int iX, int iY, int iWidth, int iHeight) {
        int i;
        int iVExtra = 0;
        int iSpacing = 0;
        int iVJust = model.getVerticalAlignment();
        int iHJust = model.getHorizontalAlignment();

        // With left alignment and no reversed order there is no offset to compute, so the block
        // starts at iX.
        if ((iHJust != 1) || ellipsize) {
            int iOrigX = iX;
            int iTextHeight = 0;
            for (i = 0; i < lineItems.length; i++) {
                iTextHeight += lineItems[i].m_iHeight;
            }
            if (ellipsize) {
                iOrigX += iTextHeight;
                iX = iOrigX;
            }
            switch (iHJust) {
                case 2: {
                    iX += ((iWidth - iTextHeight) / 2);
                    break;
                }
                case 3: {
                    iX += (iWidth - iTextHeight);
                    break;
                }
                case 5: {
                    if (lineItems.length > 1) {
                        iSpacing = ((iWidth - iTextHeight) / (lineItems.length - 1));
                        iVExtra = ((iWidth - iTextHeight) % (lineItems.length - 1));
                    }
                }
            }   // end switch.

            if ((iOrigX > iX) && model.isTopLineAdjustment()) {
                iX = iOrigX;
            }
        }

        for (i = 0; i < lineItems.length; i++) {
            int iTempY = iY;
            int iTempWidth = lineItems[i].m_iWidth;
            switch (iVJust) {
                case 1: {
                    iTempY += ((iHeight - lineItems[i].m_iWidth) / 2);
                    break;
                }
                case 2: {
                    iTempY += (iHeight - lineItems[i].m_iWidth);
                    break;
                }
                case 3: {
                    iTempWidth = iHeight;
                    break;
                }
            }

            if (ellipsize) {
                // Right-to-left columns step left before drawing, so each column is drawn from its
                // own left edge.
                iX -= lineItems[i].m_iHeight + iSpacing;
                if (iVExtra > 0) {
                    iVExtra--;
                    iX--;
                }
                drawLine(ms, iX, iTempY, i, iTempWidth);
            } else {
                drawLine(ms, iX, iTempY, i, iTempWidth);
                iX += lineItems[i].m_iHeight + iSpacing;
                if (iVExtra > 0) {
                    iVExtra--;
                    iX++;
                }
            }
        }
    }

    /**
     * Draw the text in the specified Bounds on the supplied draw context. The
     * DrawContext's current font will be used unless specified in the
     * RichText being used for the layout.
     *
     * @param ms the DrawContext where the text will be drawn.
     * @param iLeft is the X coordinate value of the left margin of the text.
     * @param iTop is the Y coordinate value of the top margin of the text.
     * @param iWidth is the maximum width of the text in pixels. Must be > 0.
     * @param iHeight is the maximum height of the text in pixels. Must be > 0.
     */
    public void draw(DrawContext ms, int iLeft, int iTop, int iWidth,
                     int iHeight) {
        // Every return below is paired with a matching endBatch.
        ms.beginBatch();
        // Nothing is drawn without text, or when the box is smaller than one pixel either way.
        if ((model == null) || (getTextBuffer() == null) ||
            (getTextBuffer().m_nLength < 1) ||
            (iWidth < 1) || (iHeight < 1)) {
            ms.endBatch();
            return;
        }
        int iMeasuredHeight, iMeasuredWidth;
        iMeasuredWidth = getWidth(ms, iWidth, iHeight);
        iMeasuredHeight = getHeight(ms, iWidth, iHeight);
        // Text that overflows the box is clipped to it. With ellipses on, the text is also
        // shortened to fit by getEllipseText, with the flag turned off for the draw and restored
        // afterwards.
        boolean bResetClip = (iMeasuredWidth > iWidth) ||
                             (iMeasuredHeight > iHeight);
        boolean bSaveEllipses = model.isEllipses();
        if (bResetClip) {
            ms.saveClip(iLeft, iTop, iWidth, iHeight);
            if (bSaveEllipses) {
                model.setEllipses(false);
                getEllipseText(ms, iWidth, iHeight);
            }
        }

        // Plain single-font text skips layout and is drawn aligned within the box.
        if (isSimpleModel(model)) {
            drawBounds.left = iLeft;
            drawBounds.top = iTop;
            drawBounds.right = iLeft + iWidth;
            drawBounds.bottom = iTop + iHeight;
            drawAligned(ms,
                        ((model.getStyle() != null) &&
                         (model.getStyle().getRuns() != null)) ?
                        model.getFont(0) :
                        null, drawBounds, model.getHorizontalAlignment(),
                        model.getVerticalAlignment(), model.getCharBuffer(), false);
        } else {
            // The orientation picks the renderer. Type 2 starts from the bottom-left corner
            // reading up, type 3 from the top-right corner reading down, and 4 or any other value
            // goes to drawLayout for an arbitrary angle.
            switch (getOrientation(ms)) {
                case 0: {
                    layoutLines(ms, iWidth, iHeight);
                    drawLines(ms, iLeft, iTop, iWidth, iHeight);
                    break;
                }
                case 1: {
                    layoutLines(ms, iWidth, iHeight);
                    drawColumns(ms, iLeft, iTop, iWidth, iHeight);
                    break;
                }
                case 2: {
                    layoutLines(ms, iWidth, iHeight);
                    drawRotated(ms, iLeft, iTop + iHeight, iWidth, iHeight, -1);
                    break;
                }
                case 3: {
                    layoutLines(ms, iWidth, iHeight);
                    drawRotated(ms, iLeft + iWidth, iTop, iWidth, iHeight, 1);
                    break;
                }
                default:
                    drawLayout(ms, iLeft, iTop, iWidth, iHeight);
                    break;
            }

        }
        if (bResetClip) {
            ms.restoreClip();
            model.setEllipses(bSaveEllipses);
        }
        ms.endBatch();
        return;
    }

    /**
     * Dirty bits or a changed resolution always need a new layout. Otherwise only word-wrapped
     * text is laid out again, and only when the extent differs from the last one, swapped for
     * orientations 2 and 3 as in layoutLines.
     */
    private boolean needsLayout(DrawContext ms, int iWidth, int iHeight) {
        if ((dirtyFlags != 0) ||
            (getLogPixelsX(ms) != lastLogPixelsX) ||
            (getLogPixelsY(ms) != lastLogPixelsY)) {
            return true;
        }
        if (!model.isWordWrap()) {
            return false;
        }
        int X = iWidth, Y = iHeight;
        switch (getOrientation(ms)) {
            case 2:
            case 3: {
                int temp = X;
                X = Y;
                Y = temp;
                break;
            }
        }
        return ((X != lastWidth) || (Y != lastHeight));
    }

    /**
     * Measures and returns the width of the current text block based on the
     * supplied arguments and the current layout model.
     *
     * Note that consecutive calls to get the height and width of a text block
     * will be as fast as a single call -- reducing layout cost.
     *
     * @param ms the DrawContext where the text will be drawn
     * @param iWidth is the maximum width of the text in pixels. Must be > 0
     * @param iHeight is the maximum height of the text in pixels. Must be > 0
     *
     * @return the current width of the text in pixels
     */
    public int getWidth(DrawContext ms, int iWidth, int iHeight) {
        // measureLayout shares its cache with getHeight, so asking for both sizes with the same
        // extents lays the text out at most once.
        ms.beginBatch();
        int res = unpackWidth(measureLayout(ms, iWidth, iHeight));
        ms.endBatch();
        return res;
    }

    public int getHeight(DrawContext ms, int iWidth, int iHeight) {
        ms.beginBatch();
        int res = unpackHeight(measureLayout(ms, iWidth, iHeight));
        ms.endBatch();
        return res;
    }

    /**
     * Rounds away from zero unless the value is within 0.00001 of its truncation: 2.3 gives 3,
     * -2.3 gives -3 and 5.000001 stays 5.
     */
    private int roundAway(double num) {
        int ival = (int) num;
        if (Math.abs(num - ival) > 0.00001) {
            if (ival > 0) {
                ival++;
            } else {
                ival--;
            }
        }
        return ival;
    }

    /**
     * Plain measurement: with fitToWidth false, every line counts toward the total.
     */
    private long measureLayout(DrawContext ms, int X, int Y) {
        return measureBounded(ms, X, Y, false);
    }

    /**
     * Returns the packed size of the text laid out within X by Y and records extent and
     * extentOffset. With fitToWidth, lines stop counting once they overflow the bound, though the
     * first line always counts.
     */
    private long measureBounded(DrawContext ms, int X, int Y, boolean fitToWidth) {
        if ((model == null) || (getTextBuffer() == null) ||
            (getTextBuffer().m_nLength < 1)) {
            // Empty horizontal text still reports the tallest font's line height with zero width;
            // other orientations report 0.
            if ((model != null) && (model.getNumFonts() != 0) &&
                (getOrientation(ms) == 0)) {
                applyFont(ms, model.getFont(0));
                int iHeight = measureHeight(ms);
                for (int i = 1; i < model.getNumFonts(); i++) {
                    applyFont(ms, model.getFont(i));
                    if (measureHeight(ms) > iHeight) {
                        iHeight = measureHeight(ms);
                    }
                }
                return packSize(iHeight, 0);
            }
            return 0L;
        } else if (isSimpleModel(model)) {
            drawBounds.left = 0;
            drawBounds.top = 0;
            drawBounds.right = X;
            drawBounds.bottom = Y;
            measureSimple(ms,
                          model.getFont(0),
                          drawBounds,
                          model.getCharBuffer(),
                          0,
                          model.getCharBuffer().m_nLength);
            return packSize(drawBounds.bottom, drawBounds.right);
        } else {
            // Wrapping needs a positive extent in the direction the lines break against; otherwise
            // the size is 0.
            if (model.isWordWrap()) {
                switch (getOrientation(ms)) {
                    case 1:
                    case 2:
                    case 3:
                        if (Y < 1) {
                            return 0L;
                        }
                        break;
                    case 0:
                        if (X < 1) {
                            return 0L;
                        }
                        break;
                    default:
                        if ((X < 1) || (Y < 1)) {
                            return 0L;
                        }
                        break;
                }
            }
            // The cached size is reused only while needsLayout reports no change.
            if ((cachedSize != -1L) && !needsLayout(ms, X, Y)) {
                return cachedSize;
            }
        }

        int iHeight = 0;
        int iWidth = 0;

        if (getOrientation(ms) != 4) {
            extentOffset = 0;
            layoutLines(ms, X, Y);
            switch (getOrientation(ms)) {
                case 0: {
                    // Horizontal text sums the line heights, and its width is that of the widest
                    // line.
                    for (int i = 0; i < lineItems.length; i++) {
                        iHeight += lineItems[i].m_iHeight;
                        if (fitToWidth && (iHeight > Y) && (i > 0)) {
                            iHeight -= lineItems[i].m_iHeight;
                            break;
                        }
                        if (lineItems[i].m_iWidth > iWidth) {
                            iWidth = lineItems[i].m_iWidth;
                        }
                    }
                    extent = iHeight;
                    break;
                }
                case 1:
                case 2:
                case 3: {
                    // Column and quarter-turn text swaps the roles: lines stack across X, so their
                    // heights add up to the width and the longest line sets the height.
                    for (int i = 0; i < lineItems.length; i++) {
                        iWidth += lineItems[i].m_iHeight;
                        if (fitToWidth && (iWidth > X) && (i > 0)) {
                            iWidth -= lineItems[i].m_iHeight;
                            break;
                        }
                        if (lineItems[i].m_iWidth > iHeight) {
                            iHeight = lineItems[i].m_iWidth;
                        }
                    }
                    extent = iWidth;
                    break;
                }
            }
        } else {
            // The line height for an angled layout is the tallest font's height, taken from the
            // fonts rather than from laid out lines.
            applyFont(ms, model.getFont(0));
            iHeight = measureHeight(ms);
            for (int i = 1; i < model.getNumFonts(); i++) {
                applyFont(ms, model.getFont(i));
                if (measureHeight(ms) > iHeight) {
                    iHeight = measureHeight(ms);
                }
            }
            // Converts degrees to radians. The angle terms use its absolute value; its sign only
            // chooses the stacking direction below.
            angle = getRotation(ms) * Math.PI / 180.0;
            tanAngle = Math.tan(Math.abs(angle));
            sinAngle = Math.sin(Math.abs(angle));
            cosAngle = Math.cos(Math.abs(angle));
            // Finds the length of a line rising at the angle until it meets the top or side of the
            // box, minus one line height across it. At 45 degrees in a 100 by 100 box with
            // 20-pixel lines, both legs are 100 and lose about 14.14 each, giving a length of
            // about 121.
            double dOneW = Y, dOneH = Y;
            dOneW = (dOneH / tanAngle);
            if (dOneW > X) {
                dOneW = X;
                dOneH = (dOneW * tanAngle);
            }
            double dCurEx = dOneW - (sinAngle * iHeight);
            double dCurEy = dOneH - (cosAngle * iHeight);
            int newX = (int) Math.sqrt((dCurEx * dCurEx) + (dCurEy * dCurEy));
            // Lines break against that length, with the height effectively unbounded.
            layoutLines(ms, newX, 1073741823);
            iWidth = 0;
            iHeight = 0;
            double dSpanY = 0.0;
            int one, two;
            // Positive angles stack lines forward from the first, negative ones backward from the
            // last. Each line adds its height times sine, plus the next line's height times cosine
            // over tangent, to the running offset; width and height are the largest rounded-away
            // extents reached.
            if (angle > 0.0) {
                for (int i = 0; i < lineItems.length; i++) {
                    dSpanY += ((double) lineItems[i].m_iHeight) * sinAngle;
                    one = roundAway(dSpanY + (((double) lineItems[i].m_iWidth) * cosAngle));
                    if (one > iWidth) {
                        iWidth = one;
                    }
                    if (i < (lineItems.length - 1)) {
                        dSpanY += ((double) lineItems[i + 1].m_iHeight) * cosAngle / tanAngle;
                    }
                    two = roundAway(((double) lineItems[i].m_iWidth * sinAngle) + ((double) lineItems[i].m_iHeight * cosAngle));
                    if (two > iHeight) {
                        iHeight = two;
                    }
                }
                extent = (int) (dSpanY + 0.5);
                extentOffset = (int) ((double) lineItems[0].m_iHeight * cosAngle / tanAngle + 0.5);
            } else {
                for (int i = lineItems.length - 1; i >= 0; i--) {
                    dSpanY += ((double) lineItems[i].m_iHeight) * sinAngle;
                    one = roundAway(dSpanY + (((double) lineItems[i].m_iWidth) * cosAngle));
                    if (one > iWidth) {
                        iWidth = one;
                    }
                    if (i > 0) {
                        dSpanY += ((double) lineItems[i - 1].m_iHeight) * cosAngle / tanAngle;
                    }
                    two = roundAway(((double) lineItems[i].m_iWidth * sinAngle) + ((double) lineItems[i].m_iHeight * cosAngle));
                    if (two > iHeight) {
                        iHeight = two;
                    }
                }
                extent = (int) (dSpanY + 0.5);
                extentOffset = (int) ((double) lineItems[lineItems.length - 1].m_iHeight * cosAngle / tanAngle + 0.5);
            }
        }
        // Every path that reaches this point refreshes the cache.
        cachedSize = packSize(iHeight, iWidth);
        return cachedSize;

    }

    /**
     * Shortens the text and appends "..." so that it fits within the given size.
     * The DrawContext is required to perform measurement.
     */
    public void getEllipseText(DrawContext ms, int width, int height) {
        // Shortens the buffer in place to the longest prefix that fits with an ellipsis appended.
        // The dimension that overflows less is held fixed: when the width is nearer to fitting,
        // only the height is tested, with the width still bounded. A binary search over prefix
        // length finds a start point, and a linear scan then grows the prefix until it no longer
        // fits.
        int cWidth = getWidth(ms, width, height);
        int cHeight = getHeight(ms, width, height);
        if (cWidth > width || cHeight > height) {
            boolean fitToTop = Math.abs(cWidth - width) < Math.abs(cHeight - height);
            CharBuffer text = getTextBuffer();
            String textString = text.toString();
            int found;
            int left = 0;
            int right = text.length()-1;
            while (left <= right) {
                int cursor = (left + right)/2;
                // Each trial changes the text, so the cached size and the layout are invalidated
                // before it is measured.
                cachedSize = -1L;
                setDirty(255);
                text.init(textString.substring(0, cursor + 1));
                text.append("...");
                if (fitToTop) {
                    int newHeight = getHeight(ms, width, 1073741823);
                    // An exact fit ends the search with the prefix ending at cursor.
                    if (newHeight == height) {
                        left = cursor + 1;
                        right = cursor;
                        break;
                    } else if (newHeight > height) {
                        right = cursor - 1;
                    } else {
                        left = cursor + 1;
                    }
                } else {
                    int newWidth = getWidth(ms, 1073741823, height);
                    if (newWidth == width) {
                        left = cursor+1;
                        right = cursor;
                        break;
                    } else if (newWidth > width) {
                        right = cursor - 1;
                    } else {
                        left = cursor + 1;
                    }
                }
            }
            // Starts at no less than 1, so the scan below tries at least one character.
            found = Math.min(left,right);
            found = found < 1 ? 1 : found;
            // Grows the prefix one character at a time up to the first length that overflows; the
            // final text keeps one character fewer. If the 8-character prefix is the first to
            // overflow, 7 characters are kept.
            for (; found <= textString.length()-1; found++) {
                cachedSize = -1L;
                setDirty(255);
                text.init(textString.substring(0, found));
                text.append("...");
                if (fitToTop) {
                    int newHeight = getHeight(ms, width, 1073741823);
                    if (newHeight > height) {
                        break;
                    }
                } else {
                    int newWidth = getWidth(ms, 1073741823, height);
                    if (newWidth > width) {
                        break;
                    }
                }
            }
            cachedSize = -1L;
            setDirty(255);
            text.init(textString.substring(0, found-1));
            text.append("...");
        }
    }

    /**
     * Draws a whole line through drawRotatedRange, justifying against iWidth.
     */
    private void drawRotatedLineItem(DrawContext ms, double dX, double dY, int lineIndex, int[] attrInfo, int iWidth) {
        drawRotatedRange(ms, dX, dY, lineIndex, lineItems[lineIndex].m_iStart,
                         lineItems[lineIndex].m_iEnd, lineItems[lineIndex].m_iHeight, attrInfo, iWidth);
    }

    /**
     * Draws an inclusive range along the shared angle, moving the pen by sine across X and cosine
     * along Y for each pixel of advance, with Y decreasing for positive angles. Alignment 2 or 3
     * shifts the start by half or all of the spare width when there is more than one line.
     * Alignment 5 spreads targetWidth minus the line width over the line's spaces.
     */
    private void drawRotatedRange(DrawContext ms, double dX, double dY, int lineIndex,
                                  int iStart, int iEnd, int iExtra, int[] attrInfo, int iWidth) {

        CharBuffer lb = getTextBuffer();
        int iIncrement = 0;
        int iModulus = 0;
        int iHorizAlignment = model.getHorizontalAlignment();

        if ((iHorizAlignment == 2) ||
            (iHorizAlignment == 3)) {
            if (lineItems.length > 1) {
                double d = (double) (iWidth - lineItems[lineIndex].m_iWidth);
                if (iHorizAlignment == 2) {
                    d /= 2;
                }
                dX += (sinAngle * d);
                if (getRotation(ms) >= 0) {
                    dY -= (cosAngle * d);
                } else {
                    dY += (cosAngle * d);
                }
            }
        } else if ((iHorizAlignment == 5) &&
                   (lineItems[lineIndex].m_iNumSpaces >= 1)) {
            iIncrement = (targetWidth - lineItems[lineIndex].m_iWidth) / lineItems[lineIndex].m_iNumSpaces;
            iModulus = (targetWidth - lineItems[lineIndex].m_iWidth) % lineItems[lineIndex].m_iNumSpaces;
        }

        while (iStart <= iEnd) {
            // When justifying, also stop each piece at the next space.
            int iSpace = -1;
            int iSubLim = Math.min(iEnd, getRunEnd(iStart));
            if ((iModulus != 0) || (iIncrement != 0)) {
                iSpace = findNextSpace(iStart, iEnd, attrInfo);
                iSubLim = Math.min(iSpace, iSubLim);
            }

            applyFontAt(ms, iStart);
            // Positions are rounded half up, and the text is drawn at the negated angle.
            ms.drawChars(lb, iStart, iSubLim - iStart + 1, (int) (dX + 0.5), (int) (dY + 0.5),
                         -angle);

            if (iSubLim < iEnd) {
                int iSpan = measureRange(ms, iStart, iSubLim);
                dX += (sinAngle * iSpan);
                if (angle > 0.0) {
                    dY -= (cosAngle * iSpan);
                } else {
                    dY += (cosAngle * iSpan);
                }
                if (iSubLim == iSpace) {
                    if (iIncrement != 0) {
                        dX += (sinAngle * iIncrement);
                        if (angle > 0.0) {
                            dY -= (cosAngle * iIncrement);
                        } else {
                            dY += (cosAngle * iIncrement);
                        }
                    }
                    if (iModulus > 0) {
                        dX += sinAngle;
                        if (angle > 0.0) {
                            dY -= cosAngle;
                        } else {
                            dY += cosAngle;
                        }
                        iModulus--;
                    }
                }
            }

            iStart = iSubLim + 1;
        }
    }

    /**
     * Internal method for drawing text rotated by an arbitrary angle.
     *
     * @see TextLayout#draw(DrawContext, int, int, int, int)
     */
    private void drawLayout(DrawContext ms, int iX, int iY, int iWidth, int iHeight) {
        // Measures first, which also lays out the lines and sets the angle terms. It then places
        // the first line's origin in the box and steps each following line along X.
        long lTextSize = measureLayout(ms, iWidth, iHeight);
        int iLayoutWidth = unpackWidth(lTextSize);
        int iLayoutHeight = unpackHeight(lTextSize);
        int iSpacing = 0;
        int iVExtra = 0;
        int[] attrInfo = getAttributes(getTextBuffer());
        int iRotation = getRotation(ms);
        double dX = iX;
        double dY = iY;

        // For non-negative rotation the pen starts at the lower side of the text block, since
        // lines rise from there; negative rotation starts from the top. Alignment 3 puts
        // non-negative rotations at the bottom of the box.
        switch (model.getVerticalAlignment()) {
            case 0: {
                if (iRotation >= 0) {
                    dY += iLayoutHeight;
                }
                break;
            }
            case 1: {
                dY += (iRotation < 0) ? ((iHeight - iLayoutHeight) / 2) :
                            (iHeight - (iHeight - iLayoutHeight) / 2) ;
                break;
            }
            case 2: {
                dY += (iRotation < 0) ? (iHeight - iLayoutHeight) :
                            iHeight;
                break;
            }
            case 3: {
                if (iRotation >= 0) {
                    dY += iHeight;
                }
                break;
            }
        }

        switch (model.getHorizontalAlignment()) {
            case 2: {
                dX += ((iWidth - iLayoutWidth) / 2);
                break;
            }
            case 3: {
                dX += (iWidth - iLayoutWidth);
                break;
            }
            case 5: {
                if (lineItems.length > 1) {
                    iSpacing = (iWidth - iLayoutWidth) / (lineItems.length - 1);
                    iVExtra = (iWidth - iLayoutWidth) % (lineItems.length - 1);
                }
            }
        }

        // Each line's origin is moved across its ascent onto the baseline. The step to the next
        // line adds this line's height times sine, the next line's height times cosine over
        // tangent, and any justification spacing.
        if (iRotation >= 0) {
            for (int i = 0; i < lineItems.length; i++) {
                int iBaseLineOffset = lineItems[i].m_iHeight - lineItems[i].m_iAscent;
                drawRotatedLineItem(ms,
                                    dX + (lineItems[i].m_iAscent * sinAngle),
                                    dY - (iBaseLineOffset * cosAngle), i, attrInfo, iLayoutWidth);
                if (i < (lineItems.length - 1)) {
                    dX += (lineItems[i].m_iHeight * sinAngle) + (lineItems[i + 1].m_iHeight * cosAngle / tanAngle) + iSpacing;
                    if (iVExtra > 0) {
                        iVExtra--;
                        dX += 1.0;
                    }
                }
            }
        } else {
            for (int i = lineItems.length - 1; i >= 0; i--) {
                drawRotatedLineItem(ms,
                                    dX + ((lineItems[i].m_iHeight - lineItems[i].m_iAscent) * sinAngle),
                                    dY + (lineItems[i].m_iAscent * cosAngle), i, attrInfo, iLayoutWidth);
                if (i > 0) {
                    dX = dX + (lineItems[i].m_iHeight * sinAngle) + (lineItems[i - 1].m_iHeight * cosAngle / tanAngle) + iSpacing;
                    if (iVExtra > 0) {
                        iVExtra--;
                        dX += 1.0;
                    }
                }
            }
        }
    }


    /**
     * Created once and registered as a view of this layout. Later calls overwrite its text and
     * style, so its content lasts for a single call.
     */
    private RichText scratchModel() {
        if (cachedModel == null) {
            cachedModel = new RichText();
            cachedModel.addView(this);
        }
        return cachedModel;
    }

    /**
     * Current font of the context, else fillFormat's measuring font, else null.
     */
    private Font defaultFont(DrawContext ds) {
        if (ds != null) {
            return ds.getCurrentFont();
        }
        if (fillFormat != null) {
            return fillFormat.getCurrentFont();
        }
        return null;
    }

    private boolean isVerticalOrientation(DrawContext ds) {
        if (ds != null) {
            return ds.canRotateText();
        }
        if (fillFormat != null) {
            return fillFormat.canRotateText();
        }
        return false;
    }

    /**
     * Measures or draws a RichText in the bounds, depending on whether lwStyle has any
     * positionFlags bit. Simple text needs no layout and returns its line height in the upper
     * half. Otherwise the model is attached only for this call and laid out from scratch, and the
     * result packs extent above extentOffset.
     */
    public long drawText(DrawContext ds,
                         RichText npgData, ObjectBounds npbBounds, long lwStyle) {
        ds.beginBatch();
        if (isSimpleModel(npgData)) {
            Font font = (((npgData.getStyle() != null) &&
                          (npgData.getStyle().getRuns() != null)) ?
                         npgData.getFont(0) :
                         null);
            if ((lwStyle & positionFlags) != 0) {
                measureSimple(ds,
                              font,
                              npbBounds,
                              npgData.getCharBuffer(),
                              0,
                              npgData.getCharBuffer().m_nLength);
            } else {
                drawAligned(ds,
                            font,
                            npbBounds,
                            npgData.getHorizontalAlignment(),
                            npgData.getVerticalAlignment(),
                            npgData.getCharBuffer(),
                            true);
            }
            // Line height of the font left applied by measureSimple or drawAligned.
            long l = packSize(measureHeight(ds), 0);
            ds.endBatch();
            return l;
        }
        model = npgData;
        rootModel = npgData;
        // Sets every dirty bit, so lines cached for an earlier model are never reused.
        setDirty(65535);

        if ((lwStyle & positionFlags) != 0) {
            // A fit-both-ways request with one side zero becomes a fit along the side that is
            // given. Zero width turns into bit 0x2000 and zero height into 0x8000.
            if (((lwStyle & 0x200L) != 0) &&
                ((npbBounds.getWidth() > 0) || (npbBounds.getHeight() > 0))) {
                if (npbBounds.getWidth() == 0) {
                    lwStyle = (lwStyle & ~0x200L) | 0x2000L;
                }
                if (npbBounds.getHeight() == 0) {
                    lwStyle = (lwStyle & ~0x200L) | 0x8000L;
                }
            }
            // The branches are tried in this order, so only the first matching bit takes effect.
            if ((lwStyle & 0x1000L) != 0) {
                npbBounds.right = npbBounds.left + getWidth(ds, 1073741823,
                    npbBounds.getHeight());
            } else if ((lwStyle & 0x4000L) != 0) {
                npbBounds.bottom = npbBounds.top + getHeight(ds,
                                       npbBounds.getWidth(), 1073741823);
                // Rotated text is then refitted by fitHeight.
                if (npgData.getStyle().getOrientationValue() != 0) {
                    fitHeight(ds, npbBounds);
                }
            } else if ((lwStyle & 0x2000L) != 0) {
                long l = measureBounded(ds, 1073741823, npbBounds.getHeight(), false);
                npbBounds.right = npbBounds.left + unpackWidth(l);
                npbBounds.bottom = npbBounds.top + unpackHeight(l);
            } else if ((lwStyle & 0x8000L) != 0) {
                long l = measureBounded(ds, npbBounds.getWidth(), 1073741823, false);
                npbBounds.right = npbBounds.left + unpackWidth(l);
                npbBounds.bottom = npbBounds.top + unpackHeight(l);
            } else if ((lwStyle & 0x200L) != 0) {
                long l = measureBounded(ds, npbBounds.getWidth(), npbBounds.getHeight(), false);
                // With bit 0x800, both edges follow the measurement; otherwise only the bottom
                // moves and the width is kept.
                if ((lwStyle & 0x800L) != 0) {
                    npbBounds.right = npbBounds.left + unpackWidth(l);
                    npbBounds.bottom = npbBounds.top + unpackHeight(l);
                } else {
                    npbBounds.bottom = npbBounds.top + unpackHeight(l);
                }
            } else if ((lwStyle & 0x1000000L) != 0) {
                fitHeight(ds, npbBounds);
            } else if ((lwStyle & 0x2000000L) != 0) {
                fitWidth(ds, npbBounds);
            } else if ((lwStyle & 0x4000000L) != 0) {
                long l = measureBounded(ds, npbBounds.getWidth(), npbBounds.getHeight(), true);
                npbBounds.right = npbBounds.left + unpackWidth(l);
                npbBounds.bottom = npbBounds.top + unpackHeight(l);
            }
        } else {
            boolean bSaveClip = false;
            // With bit 0x400, drawing is clipped to the bounds whenever the measured text
            // overflows them.
            if ((lwStyle & 0x400L) != 0) {
                long lExtent = measureLayout(ds, npbBounds.getWidth(),
                                             npbBounds.getHeight());
                bSaveClip = (unpackWidth(lExtent) > npbBounds.getWidth()) ||
                            (unpackHeight(lExtent) > npbBounds.getHeight());
            }
            if (bSaveClip) {
                ds.saveClip(npbBounds);
            }
            draw(ds, npbBounds.left, npbBounds.top, npbBounds.getWidth(),
                 npbBounds.getHeight());
            if (bSaveClip) {
                ds.restoreClip();
            }
        }
        // The model is detached after every call, so the layout keeps no reference to the caller's
        // text.
        model = null;
        rootModel = null;
        long l = packSize(extent, extentOffset);
        ds.endBatch();
        return l;
    }

    /**
     * Searches for a width that lays the text out no taller than the box. If the given width is
     * already too tall or too wide, the measured width is used. Otherwise a binary search below
     * the given width looks for the narrowest width whose layout fits the height and is at least
     * as wide as tall, stopping once a layout exceeds its trial width. The result is then adjusted
     * toward width equal to height, and the bounds take the final measurement.
     */
    private void fitWidth(DrawContext ms, ObjectBounds bnd) {
        int width = bnd.getWidth();
        int height = bnd.getHeight();
        int lastGood = 0;
        long lSize = measureBounded(ms, width, 1073741823, false);
        lastGood = unpackWidth(lSize);
        int lastWidth = lastGood;
        int high = width - 1;
        int low = 0;
        int height_now = unpackHeight(lSize);
        if ((height_now >= height) || (lastWidth > width)) {
            lastGood = lastWidth;
        } else {
            lastGood = width;
            while (low <= high) {
                int mid = (low + high) / 2;
                lSize = measureBounded(ms, mid, 1073741823, false);
                lastWidth = unpackWidth(lSize);
                height_now = unpackHeight(lSize);
                if (lastWidth > mid) {
                    break;
                } else if((height_now <= height) && (lastWidth >= height_now)) {
                    if (mid < lastGood) {
                        lastGood = mid;
                    }
                    high = mid - 1;
                } else {
                    low = mid + 1;      // Redefine our window.
                }
            }
        }
        // Narrows one pixel at a time while the text still fits and stays wider than tall, then
        // goes back one step to the last width that passed.
        if (lastGood > height_now) {
            lastGood -= 1;              // Ask for a smaller size this time.
            lSize = measureBounded(ms, lastGood, 1073741823, false);
            lastWidth = unpackWidth(lSize);
            height_now = unpackHeight(lSize);
            while ((height_now <= height) &&
                   ((lastGood > height_now) )) {
                lastGood -= 1;          // Ask for a smaller size this time.
                lSize = measureBounded(ms, lastGood, 1073741823, false);
                lastWidth = unpackWidth(lSize);
                height_now = unpackHeight(lSize);
            }
            lastGood += 1;
        } else if (lastGood < height_now) {
            lastGood = height_now;
        }
        lSize = measureBounded(ms,
                               lastGood, 1073741823, false);
        bnd.right = bnd.left + unpackWidth(lSize);
        bnd.bottom = bnd.top + unpackHeight(lSize);
    }

    /**
     * Mirror image of fitWidth: searches heights with the width unbounded, keeping the layout
     * within the box width, then moves the result toward height equal to width.
     */
    private void fitHeight(DrawContext ms, ObjectBounds bnd) {

        int width = bnd.getWidth();
        int height = bnd.getHeight();
        int lastGood = 0;
        long lSize = measureBounded(ms, 1073741823, height, false);
        lastGood = unpackHeight(lSize);
        int lastHeight = lastGood;
        int high = height - 1;
        int low = 0;
        int width_now = unpackWidth(lSize);
        if ((width_now >= width) || (lastHeight > height)) {
            lastGood = lastHeight;
        } else {
            lastGood = height;
            while (low <= high) {
                int mid = (low + high) / 2;
                lSize = measureBounded(ms, 1073741823, mid, false);
                width_now = unpackWidth(lSize);
                lastHeight = unpackHeight(lSize);
                if (lastHeight > mid) {
                    break;
                } else if((width_now <= width) && (lastHeight >= width_now)) {
                    if (mid < lastGood) {
                        lastGood = mid;
                    }
                    high = mid - 1; // Redefine our window.
                } else {
                    low = mid + 1;  // Redefine our window.
                }
            }
        }
        if (lastGood > width_now) {
            lastGood -= 1;          // Ask for a smaller size this time.
            lSize = measureBounded(ms, 1073741823, lastGood, false);
            width_now = unpackWidth(lSize);
            lastHeight = unpackHeight(lSize);

            while ((width_now <= width) && (lastGood > width_now)) {
                lastGood -= 1;           // Ask for a smaller size this time.
                lSize = measureBounded(ms, 1073741823, lastGood, false);
                width_now = unpackWidth(lSize);
            }
            lastGood += 1;
        } else if (lastGood < width_now) {
            lastGood = width_now;
        }

        lSize = measureBounded(ms, 1073741823,
                               lastGood, false);
        bnd.right = bnd.left + unpackWidth(lSize);
        bnd.bottom = bnd.top + unpackHeight(lSize);
    }

    /**
     * Reads the horizontal alignment from format bits in priority order: bit 1 gives left (1), 4
     * gives right (3), 2 gives centre (2) and 8 gives justified (5). With none set, the result is
     * 1.
     */
    private int horizontalAlignmentOf(long lFormat) {
        if ((lFormat & 1L) != 0) {
            return 1;
        }
        if ((lFormat & 4L) != 0) {
            return 3;
        }
        if ((lFormat & 2L) != 0) {
            return 2;
        }
        return (lFormat & 8L) == 0 ? 1 :
               5;
    }

    /**
     * Bit 0x10 wins as top (0), then 0x40 as bottom (2), then 0x20 as centre (1); with none set,
     * the result is top.
     */
    private int verticalAlignmentOf(long lFormat) {
        if ((lFormat & 0x10L) != 0) {
            return 0;
        }
        if ((lFormat & 0x40L) != 0) {
            return 2;
        }
        return (lFormat & 0x20L) == 0 ?
               0 :
               1;
    }

    /**
     * Bit 0x10000000 gives 1 and bit 0x20000000 gives 2. With neither set the result is 0, which
     * the callers resolve from the text.
     */
    private int readingOrderOf(long lFormat) {
        if ((lFormat & 0x10000000L) != 0) {
            return 1;
        }
        return (lFormat & 0x20000000L) == 0 ?
               0 :
               2;
    }

    /**
     * A format is simple when its alignment is left, centre or right and it has no orientation
     * byte. In addition, either bit 0x100 is clear, or bit 0x80, which cancels wrapping, is set
     * with no ellipsis bit and no explicit reading order.
     */
    private boolean isSimpleLayout(long lFormat) {
        return isSupportedAlignment(horizontalAlignmentOf(lFormat)) &&
               (((lFormat & 0xff00000000L) >>> 32) == 0) &&
               (((lFormat & 0x100L) == 0) ||
                ((lFormat & 0x80L) != 0) &&
                ((lFormat & 0x40000000L) == 0) &&
                (readingOrderOf(lFormat) == 0)
           );
    }

    /**
     * An unspecified reading order is resolved from the text first. Plain single-font text is
     * measured or drawn directly. Anything else goes into the scratch model with a style built
     * from the format bits and is passed to the RichText overload.
     */
    public long drawText(DrawContext ds,
                         CharBuffer lb, ObjectBounds bnd,
                         long style, FontRunList fontRuns) {
        ds.beginBatch();
        int iDirection = readingOrderOf(style);
        if (iDirection == 0) {
            iDirection = getLayoutInfo().resolveContextReadingOrder(lb);
        }
        if (isSimpleLayout(style) && hasSingleFont(fontRuns) &&
            isPlainText(lb, 0, lb.m_nLength, iDirection == 1)) {
            Font f = (fontRuns != null) ? fontRuns.getFont(0) : null;
            if ((style & positionFlags) != 0) {
                measureSimple(ds, f, bnd, lb, 0, lb.m_nLength);
            } else {
                drawAligned(ds, f, bnd, horizontalAlignmentOf(style),
                            verticalAlignmentOf(style), lb, true);
            }
            long l = packSize(measureHeight(ds), 0);
            ds.endBatch();
            return l;
        }
        RichText m = scratchModel();
        FontRunList oldRuns = null;
        boolean bSwapRuns = fontRuns != null;
        // The caller's runs are swapped in for this call, and the model's own runs are restored
        // afterwards.
        if (bSwapRuns) {
            m.setText(lb);
            oldRuns = m.getRuns();
            m.setRuns(fontRuns);
        } else {
            m.setText(lb, defaultFont(ds));
        }
        m.setWordWrap(((style & 0x100L) != 0) &&
                      ((style & 0x80L) == 0));
        m.setCharacterWrap(((style & 0x100L) != 0) &&
                           ((style & 0x80L) == 0));
        m.setHorizontalAlignment(horizontalAlignmentOf(style));
        m.setVerticalAlignment(verticalAlignmentOf(style));
        m.setReadingOrder(iDirection);
        // Bits 32 to 39 hold the orientation, and nonzero values are stored minus 91: 136 gives 45
        // and 91 gives 0.
        int iOrientation = (int) ((style & 0xff00000000L) >>> 32);
        m.setOrientationValue(iOrientation != 0 ? iOrientation - 91 : 0);
        // Top-line adjustment is on only for unrotated text.
        m.setTopLineAdjustment(m.getOrientationValue() == 0);
        m.setEllipses((style & 0x40000000L) != 0);

        long lSize = drawText(ds, m, bnd, style);
        if (bSwapRuns) {
            m.setRuns(oldRuns);
        }
        ds.endBatch();
        return lSize;
    }

    /**
     * Copies the style into the scratch model only when it differs, marking the model dirty. The
     * model gets the context's current font when the style brings none.
     */
    public long drawText(DrawContext ds,
                         CharBuffer lb, ObjectBounds bnd,
                         TextStyle info, long style) {
        ds.beginBatch();

        if (isSimpleLayout(style) && isSimpleStyle(info) &&
            isPlainText(lb, 0, lb.m_nLength, (style & 0x10000000L) != 0)) {
            Font f = ((info != null) && (info.getRuns() != null)) ?
                     info.getFont(0) :
                     null;
            if ((style & positionFlags) != 0) {
                measureSimple(ds, f, bnd, lb, 0, lb.m_nLength);
            } else {
                drawAligned(ds, f, bnd, horizontalAlignmentOf(style),
                            verticalAlignmentOf(style), lb, true);
            }
            long l = packSize(measureHeight(ds), 0);
            ds.endBatch();
            return l;
        }
        RichText m = scratchModel();
        m.setText(lb);
        if (!info.equals(m.getStyle())) {
            m.getStyle().copy(info, null);
            m.setDirty(255);
        }
        if (m.getNumFonts() == 0) {
            m.setFont(defaultFont(ds));
        }
        long lSize = drawText(ds, m, bnd, style);
        ds.endBatch();
        return lSize;

    }

    /**
     * Draws a slice of the buffer as one unwrapped, left-aligned line whose top is at iY;
     * drawSimple adds the ascent.
     */
    public void textOut(DrawContext ds, int iX, int iY, CharBuffer lb,
                        int iOffset, int iLength, FontRunList runs,
                        long lFormat) {
        ds.beginBatch();
        int iDirection = readingOrderOf(lFormat);
        if (iDirection == 0) {
            iDirection = getLayoutInfo().resolveContextReadingOrder(lb.m_chars,
                                                                    iOffset,
                                                                    iLength);
        }
        // A zero or negative length draws nothing. The reading order is resolved before this
        // check.
        if (iLength <= 0) {
            ds.endBatch();
            return;
        }
        // Plain text with no reading-order bits and at most one font is drawn directly.
        if (((lFormat & 0x30000000L) == 0) &&
            isPlainText(lb, iOffset, iLength, iDirection == 1)) {
            if (runs == null) {
                drawSimple(ds, null, iX, iY, lb, iOffset, iLength);
                ds.endBatch();
                return;
            }
            if (hasSingleFont(runs)) {
                drawSimple(ds, runs.getFont(0), iX, iY, lb, iOffset, iLength);
                ds.endBatch();
                return;
            }
        }
        RichText m = scratchModel();
        // A slice is copied into a new string; a full-length range passes the buffer itself.
        if ((iOffset == 0) && (iLength == lb.m_nLength)) {
            m.setText(lb);
        } else {
            m.setText(lb.toString().substring(iOffset, iOffset + iLength));
        }
        FontRunList oldRuns = null;
        boolean bSwapRuns = runs != null;
        if (bSwapRuns) {
            oldRuns = m.getRuns();
            m.setRuns(runs);
        } else {
            m.setFont(defaultFont(ds));
        }

        m.setWordWrap(false);
        m.setCharacterWrap(false);
        m.setHorizontalAlignment(1);
        m.setVerticalAlignment(0);
        m.setOrientationValue(0);
        m.setReadingOrder(iDirection);
        if (textOutBounds == null) {
            textOutBounds = new ObjectBounds();
        }
        // Bounds of 1073741823 each way leave the line effectively unconstrained, and style 0
        // means draw rather than measure.
        textOutBounds.set(iX, iY, 1073741823, 1073741823);
        drawText(ds, m, textOutBounds, 0L);
        if (bSwapRuns) {
            m.setRuns(oldRuns);
        }
        ds.endBatch();
    }

    // Plain text has no line breaks or tabs, and no digits while digits are substituted,
    // so it can be drawn without a full layout.
    private boolean isPlainText(CharBuffer lb,
                                int iOffset,
                                int iLength,
                                boolean bRTL) {
        // Only CR, LF and tab fail by default, because no character at or below CR is at or above
        // '0'. With digit substitution the limit rises to '9', so the digits 0 to 9 fail as well.
        // bRTL is not consulted.
        char chMax = (char) (hasDigitSubstitution ? '9' :
                             '\r');
        for (int iIndex = iOffset; iIndex < iOffset + iLength; iIndex++) {
            char chTest = lb.m_chars[iIndex];
            if ((chTest <= chMax) &&
                ((chTest == '\r') || (chTest == '\n') || (chTest == '\t') ||
                 (chTest >= '0'))) {
                return false;
            }
        }
        return true;
    }

    /**
     * A missing run list counts as a single font.
     */
    private boolean hasSingleFont(FontRunList runs) {
        return (runs == null) || (runs.getNumFonts() == 1);
    }

    /**
     * Rules out wrapping, rotation, justified alignment, more than one font, any explicit reading
     * order and ellipses.
     */
    private boolean isSimpleStyle(TextStyle info) {
        return !info.isWordWrap() && !info.isCharacterWrap() &&
               (info.getOrientationValue() == 0) &&
               isSupportedAlignment(info.getHorizontalAlignment()) &&
               hasSingleFont(info.getRuns()) &&
               (info.getReadingOrder() == 0) &&
               !info.isEllipses();
    }

    /**
     * The model's text must also pass the plain-text test.
     */
    private boolean isSimpleModel(RichText m) {
        return isSimpleStyle(m.getStyle()) &&
               isPlainText(m.getCharBuffer(),
                           0,
                           m.getCharBuffer().m_nLength,
                           m.getStyle().getReadingOrder() == 2);
    }

    /**
     * Left, right and centre only; justified alignment (5) always goes through full layout.
     */
    private boolean isSupportedAlignment(int iHalignment) {
        return (iHalignment == 1) ||
               (iHalignment == 3) ||
               (iHalignment == 2);
    }

    /**
     * iY is the top of the line, and the baseline is placed one ascent below it.
     */
    private void drawSimple(DrawContext ds, Font f,
                            int iX, int iY,
                            CharBuffer lb, int iOffset, int iLength) {
        if (f != null) {
            applyFont(ds, f);
        }
        ds.drawChars(lb, iOffset, iLength, iX, iY + ds.getTextAscent());
    }

    /**
     * Sets right and bottom from one measured line and keeps left and top.
     */
    private void measureSimple(DrawContext ds, Font f,
                               ObjectBounds bnd,
                               CharBuffer lb, int iOffset,
                               int iLength) {
        if (f != null) {
            applyFont(ds, f);
        }
        bnd.right = bnd.left + measureChars(ds, lb, iOffset, iLength);
        bnd.bottom = bnd.top + measureHeight(ds);
    }

    /**
     * Draws a single line aligned within bnd. When bTextShrinkToFit is set, the text is first
     * measured into clipBounds and drawing is clipped to bnd only if it overflows. Centred and
     * right alignment measure the text again; vertical centring and bottom alignment use the line
     * height.
     */
    private void drawAligned(DrawContext ds, Font f, ObjectBounds bnd,
                             int iHalign, int iValign,
                             CharBuffer lb, boolean bTextShrinkToFit) {

        if (bTextShrinkToFit) {
            clipBounds.copy(bnd);
            measureSimple(ds, f, clipBounds, lb, 0, lb.m_nLength);
            bTextShrinkToFit = (bnd.getWidth() < clipBounds.getWidth()) ||
                               (bnd.getHeight() < clipBounds.getHeight());
            if (bTextShrinkToFit) {
                ds.saveClip(bnd);
            }
        }

        int iX = bnd.left;
        int iY = bnd.top;

        switch (iHalign) {
            case 1: {
                break;
            }
            case 2: {
                iX += (bnd.getWidth() - measureChars(ds, lb, 0, lb.m_nLength)) /
                      2;
                break;
            }
            case 3: {
                iX += (bnd.getWidth() - measureChars(ds, lb, 0, lb.m_nLength));
                break;
            }
        }

        switch (iValign) {
            case 0: {
                break;
            }
            case 1: {
                iY += (bnd.getHeight() - measureHeight(ds)) / 2;
                break;
            }
            case 2: {
                iY += (bnd.getHeight() - measureHeight(ds));
                break;
            }
        }

        drawSimple(ds, f, iX, iY, lb, 0, lb.m_nLength);

        if (bTextShrinkToFit) {
            ds.restoreClip();
        }
    }

    /**
     * Sets the font that this layout measures with when no drawing context is given, at a scale
     * percentage and a resolution in pixels per inch; java.awt does the measuring.
     */
    public void setFont(Font font, LockGroup group, int scale) {
        // Keeps the current resolution, which is 96 until set otherwise.
        setFont(font, group, scale, measureRes);
    }

    public void setFont(Font font, LockGroup group, int scale, int res) {
        measureFont = font;
        measureScale = scale;
        measureRes = res;
        // Bold and italic map onto the java.awt style bits.
        int style = (font.m_bBold ? java.awt.Font.BOLD : 0) | (font.m_bItalic ? java.awt.Font.ITALIC : 0);
        // twips to points, scaled, then to pixels at res
        float size = font.m_nHeight / 20.0F * scale / 100.0F * res / 72.0F;
        // Converts twips to points, applies the scale, then converts points to pixels at res: 200
        // twips at scale 100 and 96 per inch give 10 points, or 13.33 pixels. The font is created
        // at size 1 and resized with deriveFont, so fractional sizes are kept.
        measureAwtFont = new java.awt.Font(font.m_name, style, 1).deriveFont(size);
    }

    /**
     * After this call, width and the metric methods need setFont again before they are used.
     */
    public void releaseFont() {
        measureFont = null;
        measureAwtFont = null;
    }

    public Font getCurrentFont() {
        return measureFont;
    }

    public int getFontScale() {
        return measureScale;
    }

    public int getFontRes() {
        return measureRes;
    }

    /**
     * Both axes report the single measuring resolution.
     */
    public int getLogPixelsX() {
        return measureRes;
    }

    public int getLogPixelsY() {
        return measureRes;
    }

    /**
     * Measurement through this object never rotates, so getOrientation and getRotation treat the
     * fillFormat path as unrotated.
     */
    public boolean canRotateText() {
        return false;
    }

    /**
     * Measures one character by wrapping it in a CharBuffer.
     */
    public int width(char ch) {
        return width(new CharBuffer(ch), 0, 1);
    }

    /**
     * The width in pixels of count chars from start.
     */
    public int width(CharBuffer text, int start, int count) {
        // getStringBounds takes an exclusive end index, hence start + count; the width is rounded
        // to the nearest pixel.
        return (int)Math.round(measureAwtFont.getStringBounds(text.m_chars, start, start + count,
                                                              s_renderContext).getWidth());
    }

    public int getTextAscent() {
        // Ascent and height come from the line metrics of the string "0" and are rounded up to
        // whole pixels.
        return (int)Math.ceil(measureAwtFont.getLineMetrics("0", s_renderContext).getAscent());
    }

    public int getTextHeight() {
        return (int)Math.ceil(measureAwtFont.getLineMetrics("0", s_renderContext).getHeight());
    }

    /*
     * Number of laid out lines.
     */
    int getLineItemCount() {
        // Equals lineItems.length once finishLineItems has run.
        return lineItemCount;
    }

    public String toString() {
        return super.toString();
    }

    /**
     * LineItems define references for drawing by specifying where a
     * line of text starts, ends, its width, and height.
     */

    public class LineItem {

        public int m_iStart;        // Index of the first character to draw on this line.
        /**
         * Can be below m_iStart, as with -1 for a line holding only a break; drawing loops that
         * run while start <= end then draw nothing.
         */
        public int m_iEnd;          // Index of the last character to draw on this line.
        public int m_iWidth;        // Width of the line in pixels.
        /**
         * For columns this is the thickness across the column, while m_iWidth is the length along
         * it.
         */
        public int m_iHeight;       // Height and Y axis width of line.
        public int m_iNumSpaces;    // Number of spaces provided for horizontal justification.
        public int m_iAscent;       // Distance from top edge of line to base line.
        /**
         * Set by the break routines. Justification leaves lines with this flag unchanged.
         */
        public boolean m_bEndOfPara;// True for the last line in each paragraph.

        public String toString() {
            return super.toString();
        }
    }
}
