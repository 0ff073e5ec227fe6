/*
 * A data label whose defaults come from the owner's main label, not from a parent label. It uses a
 * copy of that label's font and its font color index, with a fixed font scale of 1. Creating a new
 * shared instance is unsupported, while shared copying is passed to the base class.
 */
package chart;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.paint.Font;

public class DataLabel2 extends LabelBase {

    DataLabel2(ChartImpl chart ) {
        super( chart );
    }
    @Override public CopyableContainer sharedNewInstance( CopyInfo copyInfo ) {
        throw new UnsupportedOperationException();
    }
    @Override public void sharedCopy( CopySource src, CopyInfo copyInfo ) {
        super.sharedCopy( src, copyInfo);
    }
    @Override Font createDefaultFont() {
        // The owner's font is copied, so later changes to this label's font do not alter the
        // owner's label.
        return createFont( copyFont( owner.m_label.getFont() ) );
    }
    @Override int getDefaultFontColorIndex() {
        return owner.m_label.getFontColorIndex();
    }
    @Override short getFontScale(){
        return 1;
    }
    @Override LabelBase getParentLabel() {
        // There is no parent label. Defaults come from owner.m_label instead.
        return null;
    }
}
