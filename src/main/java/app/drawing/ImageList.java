/*
 * Keeps an ordered list of Picture items whose class is looked up by name once, on first
 * construction, and cached in a static field. The images are 1-based: PropertyBag.setRefCounts
 * uses a stored blip id minus one as the index here and adds a reference to that image. After
 * clearRefCounts has run and the references have been counted again, pruneImages trims the list.
 */
package app.drawing;

import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.ItemArray;

public class ImageList extends ItemArray {
    static Class pictureClass;

    public ImageList() {
        super(pictureClass == null ? pictureClass = classForName("app.drawing.Picture") :
                    pictureClass);
    }

    protected CopyableContainer sharedNewInstance(CopyInfo options) {
        return new ImageList();
    }

    public Picture getImage(int ix) {
        return (Picture)getObject(ix);
    }

    public boolean hasImages() {
        return getSize() > 0;
    }

    public String toString() {
        return super.toString();
    }

    public void clearRefCounts() {
        for (int i = 0; i < getSize(); i++)
            getImage(i).clearRefCount();
    }

    protected boolean isRemovable(CopyableContainer el) {
        return super.isRemovable(el) ||
                ((Picture)el).isFormatError();
    }

    void pruneImages() {
        // delete trailing images with no refs or a format error
        for (int i = getSize(); i-- > 0;) {
            // Deletion stops at the last image that is both referenced and well formed, so only a
            // trailing run is removed and no earlier image moves to a new index.
            if (getImage(i).refCount != 0 && !getImage(i).isFormatError())
                break;
            delete(i, 1);
        }
        // clear images that are no longer referenced
        for (int i = 0; i < getSize(); i++)
            if (getImage(i).refCount == 0)
                getImage(i).clear();
    }

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Rewraps the checked ClassNotFoundException as the cause of an unchecked
            // NoClassDefFoundError, so the constructor needs no throws clause.
            throw (NoClassDefFoundError)new NoClassDefFoundError().
                    initCause(e);
        }
    }


}
