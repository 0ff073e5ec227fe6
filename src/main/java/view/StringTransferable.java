/*
 * Clipboard payload tagged with the string flavor, holding the text given to setText, which is
 * null until set.
 */
package view;

import app.binary.ChartData;

public class StringTransferable extends ChartData implements DataFlavorProvider
{
    public TransferFlavor getDataFlavor()
    {
        return TransferFlavor.eStringFlavor;
    }

    public String getText()
    {
        return text;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    private String text;
}
