/*
 * Clipboard contract: callers check that a TransferFlavor is supported, then read the contents for
 * it, replace them or clear them.
 */
package view;

import app.binary.ElementBase;

public interface ClipboardAccess
{
    public boolean isDataFlavorSupported(TransferFlavor flavor);
    public void clearContents();
    public DataFlavorProvider getContents(TransferFlavor transferFlavor) throws ElementBase;
    public void setContents(DataFlavorProvider contents);
}
