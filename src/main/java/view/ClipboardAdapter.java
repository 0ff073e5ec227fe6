package view;

import app.binary.ElementBase;

/**
 * The clipboard of a view with no window: it holds the contents last set and answers for their
 * flavor.
 */
public class ClipboardAdapter implements ClipboardAccess
{
    private DataFlavorProvider m_contents;

    public boolean isDataFlavorSupported(TransferFlavor flavor)
    {
        return m_contents != null && m_contents.getDataFlavor() == flavor;
    }

    public void clearContents()
    {
        m_contents = null;
    }

    public DataFlavorProvider getContents(TransferFlavor transferFlavor) throws ElementBase
    {
        if (!isDataFlavorSupported(transferFlavor))
        {
            throw new ElementBase();
        }
        return m_contents;
    }

    public void setContents(DataFlavorProvider contents)
    {
        m_contents = contents;
    }
}
