/*
 * Tag for a kind of clipboard content. Both shared instances come from the no-argument
 * constructor, with a null class and the same default flavor name, so only their identity tells
 * them apart.
 */
package view;

public class TransferFlavor
{
    public final static TransferFlavor eStringFlavor = new TransferFlavor();
    public final static TransferFlavor eImageFlavor = new TransferFlavor();;
    private Class className;
    private String flavorName;

    public TransferFlavor()
    {
        this(null);
    }

    public TransferFlavor(Class className)
    {
        // Without a flavor name, the fixed default name is used, so flavors made this way differ
        // only in className.
        this(className, "Formula One Workbook Content");
    }

    public TransferFlavor(Class className, String flavorName)
    {
        this.className = className;
        this.flavorName = flavorName;
    }
}
