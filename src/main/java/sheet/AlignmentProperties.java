package sheet;

import app.paint.TextAlignment;

/**
 * The alignment of a cell: the text alignment with cell merging, indent and the horizontal codes
 * that only cells have.
 */
public interface AlignmentProperties extends TextAlignment
{
    /**
     * Take the positions after the text alignment properties.
     */
    public static final EProperty eMergeCells = new EProperty(), eIndent = new EProperty();

    /**
     * Codes 0, 4 and 6, which TextAlignment leaves out.
     */
    public static final EHorizontal eHorizontalGeneral = new EHorizontal((short)0),
        eHorizontalFill = new EHorizontal((short)4), eHorizontalCenterAcrossCells = new EHorizontal((short)6);

    boolean isMergeCells();

    void setMergeCells(boolean merge);

    int getIndent();

    void setIndent(int indent);
}
