/*
 * Property state bound to a document context whose palette maps color indexes to RGB values. The
 * copy constructor takes its context from the copy info's destination copy of the source's
 * context.
 */
package app.paint;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyUtil;
import app.binary.PropertyState;

public abstract class StyleBase extends PropertyState {
    //**** Variables ****
    protected final DocumentContext format;

    //**** Constructors ****
    protected StyleBase(StyleBase aFrom, CopyInfo aCopyInfo) {
        super(aFrom, aCopyInfo);
        this.format = (DocumentContext)CopyUtil.getDstCopy(aFrom.format, aCopyInfo);
    }

    public StyleBase(DocumentContext aFormat) {
        super(aFormat);
        format = aFormat;
    }

    public void copy(CopySource aFrom, CopyInfo aCopyInfo) {
        super.copy(aFrom, aCopyInfo);
    }

    //**** Methods ****

    public final int getRGB(int aRGBIndex) {
        // Reads the palette from the context on each call rather than keeping a reference of its
        // own.
        return format.getPalette().getRGB(aRGBIndex);
    }

    public final Palette getPalette() {
        return format.getPalette();
    }

    /**
     * Turns the true colours of the style into palette indexes; a style without colours has none.
     */
    public void values2Indexes() {
    }
}
