/*
 * Clipboard payload tagged with the image flavor; getImageBytes hands out the stored byte array
 * itself, not a copy.
 */
package view;

import app.binary.ChartData;

public class ImageTransferable extends ChartData implements DataFlavorProvider
{
    public TransferFlavor getDataFlavor()
    {
        return TransferFlavor.eImageFlavor;
    }

    public byte[] getImageBytes()
    {
        return imageBytes;
    }
    
    private byte[] imageBytes;
}
