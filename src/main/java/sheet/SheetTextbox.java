package sheet;

import app.binary.ChartData;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.drawing.ShapeImpl;
import app.drawing.Legend;
import app.drawing.PropertyBag;
import app.paint.RichText;

/**
 * The client textbox of a sheet shape: its rich text, whether the text is locked, whether it
 * wraps, and where its record was written.
 */
public class SheetTextbox extends ChartData implements Legend
{
    /**
     * The shape property that holds the reading order of the text.
     */
    private static final short READING_ORDER = 139;

    public RichText text = new RichText();
    public boolean lockText = true;
    public boolean wrap = true;
    /**
     * The position of the textbox record in the buffer being written; -1 when not written.
     */
    public int clientTextboxPos = -1;
    private Book book;

    public SheetTextbox()
    {
    }

    public void setBook(Book book)
    {
        this.book = book;
    }

    public CopyableContainer newInstance(CopyInfo info)
    {
        return new SheetTextbox();
    }

    public void copy(CopySource src, CopyInfo info)
    {
        SheetTextbox other = (SheetTextbox)src;
        text.copy(other.text, info);
        lockText = other.lockText;
        wrap = other.wrap;
        book = other.book;
    }

    public String getText()
    {
        return text.getText().toString();
    }

    public void setText(String s)
    {
        text.setText(s);
    }

    public RichText getMFText()
    {
        return text;
    }

    /**
     * Marks the fonts of the text as used by the workbook, so that they are written.
     */
    public void setFontsAsUsed()
    {
        for (int i = 0; i < text.getNumFonts(); i++)
            text.getFont(i).setUsed();
    }

    /**
     * Takes the edited text into the workbook: the textbox belongs to it and its fonts are used.
     */
    public void commitText(Book book)
    {
        setBook(book);
        setFontsAsUsed();
    }

    /**
     * Takes the reading order of the text from the shape.
     */
    public void setReadingOrder(PropertyBag shape)
    {
        text.setReadingOrder(shape.getInt(READING_ORDER));
    }

    /**
     * Gives the reading order of the text to the shape.
     */
    public void getReadingOrder(ShapeImpl shape)
    {
        shape.putInt(READING_ORDER, text.getStyle().getReadingOrder());
    }
}
