/*
 * Character format that also implements AccountingUnderlines but adds no state of its own; the
 * copy constructor, newInstance and copy all delegate to CharacterFormat, so copying behaves as in
 * the parent.
 */
package sheet;

import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.CopySource;
import app.paint.CharacterFormat;
import app.paint.DocumentContext;

/**
 * Stores object view
 */
public class ObjectView extends CharacterFormat implements AccountingUnderlines {

    public ObjectView(DocumentContext doc) {
        super(doc);
    }

    protected ObjectView(ObjectView src, CopyInfo copyInfo) {
        super(src, copyInfo);
    }

    // Implementation of CopyableContainer
    public CopyableContainer newInstance(CopyInfo copyInfo) {
        return new ObjectView(this, copyInfo);
    }

    public void copy(CopySource src, CopyInfo copyInfo) {
        super.copy(src, copyInfo);
    }
}
