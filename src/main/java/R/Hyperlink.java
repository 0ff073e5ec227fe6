package R;

import app.binary.CharBuffer;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.SharedCopyable;
import app.binary.SparseArray;
import sheet.CellAnchor;
import sheet.CellRange2;
import sheet.CellRange3;
import sheet.HyperlinkTarget;
import sheet.RangeAnchor;
import sheet.SheetRefs;
import sheet.Worksheet;

/**
 * A hyperlink on a range of cells of a sheet: its type (0 a place in the workbook, 1 and 2 an
 * absolute and relative URL, 3 and 4 an absolute and relative file, 5 a UNC path), its link text
 * and its tool tip. The range is a cell anchor of the sheet, so it moves with the cells. A link is
 * its own API object. A copy of the sheet copies its links onto the copied sheet and anchors.
 */
public class Hyperlink extends SharedCopyable implements HyperlinkTarget {
    /**
     * The sheet's list of hyperlinks.
     */
    public static class Array extends SparseArray {
        public Array() {
            super(Hyperlink.class);
        }
    }

    private final Worksheet m_sheet;
    private RangeAnchor m_anchor;
    private int m_type = -1;
    private String m_link;
    private String m_tip;

    public Hyperlink(Worksheet sheet) {
        m_sheet = sheet;
    }

    public Hyperlink(Worksheet sheet, int row1, int col1, int row2, int col2, int type, String link, String tip) {
        this(sheet);
        setBounds(row1, col1, row2, col2);
        m_type = type;
        m_link = link;
        m_tip = tip;
    }

    protected Hyperlink(Hyperlink h, CopyInfo ci) {
        super(h, ci);
        m_sheet = (Worksheet) SheetRefs.getDstCopy(h.m_sheet, ci);
    }

    protected CopyableContainer sharedNewInstance(CopyInfo ci) {
        return new Hyperlink(this, ci);
    }

    protected void sharedCopy(CopySource src, CopyInfo ci) {
        Hyperlink h = (Hyperlink) src;
        m_anchor = h.m_anchor == null ? null : new Anchor(h.m_anchor.getRow1(), h.m_anchor.getCol1(), h.m_anchor.getRow2(), h.m_anchor.getCol2());
        m_type = h.m_type;
        m_link = h.m_link;
        m_tip = h.m_tip;
    }

    /**
     * The anchor of a link: it moves with its cells, grows with an insert inside it but not with
     * one at its edges, and when its cells go, the link leaves the sheet. The copy of a link has
     * its own, which the copy of the sheet's anchors takes in its place.
     */
    private class Anchor extends RangeAnchor {
        Anchor(int row1, int col1, int row2, int col2) {
            super(m_sheet, row1, col1, row2, col2, CellAnchor.eHyperlink, 60);
        }

        protected void beforeDelete() {
            m_sheet.removeHyperlink(Hyperlink.this);
        }

        public CellAnchor getClonedAnchor(CopyInfo ci) {
            return ((Hyperlink) Hyperlink.this.getDstCopy(ci)).m_anchor;
        }
    }

    public static Hyperlink fromAPI(HyperlinkTarget target) {
        return (Hyperlink) target;
    }

    public HyperlinkTarget getAPI() {
        return this;
    }

    public Worksheet getSheet() {
        return m_sheet;
    }

    public CellAnchor getAnchor() {
        return m_anchor;
    }

    public CellRange3 getBounds() {
        return m_anchor;
    }

    /**
     * Places the link on the range; the anchor goes into the sheet's anchors the first time.
     */
    public void setBounds(int row1, int col1, int row2, int col2) {
        if (m_anchor == null) {
            m_anchor = new Anchor(row1, col1, row2, col2);
            m_anchor.insertAnchor(m_sheet, false);
        } else {
            m_anchor.set(row1, col1, row2, col2);
        }
    }

    /**
     * Extends the link over the range too.
     */
    public void add(CellRange2 range) {
        if (m_anchor == null) {
            setBounds(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2());
        } else {
            setBounds(Math.min(m_anchor.getRow1(), range.getRow1()), Math.min(m_anchor.getCol1(), range.getCol1()),
                    Math.max(m_anchor.getRow2(), range.getRow2()), Math.max(m_anchor.getCol2(), range.getCol2()));
        }
    }

    /**
     * Takes the link off the range; a link whose cells are all in it loses its anchor.
     */
    public void remove(CellRange3 range) {
        if (m_anchor != null && range.contains(m_anchor)) {
            m_anchor.deleteAnchor(m_sheet, false);
            m_anchor = null;
        }
    }

    public int getType() {
        return m_type;
    }

    public void setType(int type) {
        m_type = type;
    }

    public String getLinkString() {
        return m_link;
    }

    public void setLinkString(String link) {
        m_link = link;
    }

    public String getToolTipString() {
        return m_tip;
    }

    public void setToolTip(String tip) {
        m_tip = tip;
    }

    /**
     * The tip shown for the link: its tool tip, else the link it leads to.
     */
    public String getToolTipText() {
        return m_tip != null ? m_tip : getQualifiedLink();
    }

    /**
     * A relative URL or file (types 2 and 4) is qualified with the workbook's hyperlink base.
     */
    public String getQualifiedLink() {
        String base = getBase();
        return base != null ? base + m_link : m_link;
    }

    /**
     * The type of the qualified link: a relative type becomes absolute once a base is put before it.
     */
    public int getQualifiedType() {
        return getBase() != null ? m_type - 1 : m_type;
    }

    private String getBase() {
        String base = m_sheet.getBook().getHyperlinkBase();
        if ((m_type != 2 && m_type != 4) || base == null || base.length() == 0)
            return null;
        if (base.endsWith("/") || base.endsWith("\\"))
            return base;
        return base + (m_type == 2 ? "/" : java.io.File.separator);
    }

    public String getRange() {
        if (m_anchor == null)
            return null;
        CharBuffer buffer = new CharBuffer();
        SheetRefs.formatArea(m_anchor.getRow1(), m_anchor.getCol1(), m_anchor.getRow2(), m_anchor.getCol2(),
                false, false, false, false, false, buffer);
        return buffer.toString();
    }

    /**
     * Links are equal when they lead to the same place with the same tip.
     */
    public boolean equals(Hyperlink other) {
        return other != null && m_type == other.m_type && same(m_link, other.m_link) && same(m_tip, other.m_tip);
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * The file part of a link, before any '#'; null when there is none.
     */
    public static String getFileName(String link) {
        int pos = link.indexOf('#');
        String file = pos < 0 ? link : link.substring(0, pos);
        return file.length() > 0 ? file : null;
    }

    /**
     * The place in the file after '#'; null when the link has none.
     */
    public static String anchorPart(String link) {
        int pos = link.indexOf('#');
        return pos < 0 || pos == link.length() - 1 ? null : link.substring(pos + 1);
    }

    /**
     * The file that a place in a workbook names in brackets, as in "[Book2.xls]Sheet1!A1"; null for
     * a place in this workbook.
     */
    public static String localAnchor(String link) {
        int end = link.indexOf(']');
        return link.startsWith("[") && end > 1 ? link.substring(1, end) : null;
    }

    /**
     * Whether the file is named relative to the sheet's workbook, so that it is written with its
     * count of parent folders.
     */
    public static boolean isSameSheet(Worksheet sheet, String fileName) {
        return fileName.indexOf(':') < 0 && !fileName.startsWith("\\") && !fileName.startsWith("/");
    }

    /**
     * Replaces every occurrence of from in s by to.
     */
    public static String replace(String s, String from, String to) {
        if (s == null || from.length() == 0)
            return s;
        StringBuffer buf = new StringBuffer();
        int start = 0;
        for (int pos; (pos = s.indexOf(from, start)) >= 0; start = pos + from.length())
            buf.append(s, start, pos).append(to);
        return buf.append(s.substring(start)).toString();
    }
}
