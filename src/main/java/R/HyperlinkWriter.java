/*
 * Serialises a Hyperlink into an HLINK record, followed by a QUICKTIP record when it carries a
 * tool tip, in the layout HyperlinkReader decodes. write emits the cell range and a fixed header,
 * then chooses flags and a body by link type: an anchor (0), a URL (1, 2), a file path (3, 4) or a
 * plain target string (5). File bodies go through writeFileLink, which can turn leading parent
 * segments into an up-level count. Everything put between writer.start and writer.write belongs to
 * that one record.
 */
package R;

import sheet.BiffBookWriter;
import sheet.CellRange3;

public class HyperlinkWriter {
    private final BiffBookWriter writer;
    /**
     * Fixed 20 bytes written after the cell range, filling the span the reader skips.
     */
    private static final byte[] _LINK_HEADER = {-48, -55, -22, 121, -7, -70, -50, 17, -116, -126, 0, -86, 0, 75, -87, 11, 2, 0, 0, 0};
    public HyperlinkWriter (BiffBookWriter writer) {
        this.writer = writer;
    }    
    /**
     * Writes count 16-bit characters. A count of zero or less takes the whole string, preceded by
     * its length plus one, and a negative count also appends a zero word: "ok" with -1 writes 3,
     * 'o', 'k', 0. A positive count writes exactly that many characters, with no length and no
     * null.
     */
    private static void putUtf16String(final BiffBookWriter writer, String str, int count) throws Exception {
        boolean hasNull = count < 0;
        if (count <= 0) {
            count = str.length();
            writer.putInt(count+1);
        }
        for (int i=0; i<count; i++) {
            writer.putShort((short) str.charAt(i));
        }
        if (hasNull)
            writer.putShort((short) 0);
    }
    /**
     * Byte-per-character twin of putUtf16String; each char is cast to a byte, keeping its low 8
     * bits.
     */
    private static void putByteString(final BiffBookWriter writer, String str, int count) throws Exception {
        boolean hasNull = count < 0;
        if (count <= 0) {
            count = str.length();
            writer.putInt(count+1);
        }
        for (int i=0; i<count; i++) {
            writer.put((byte) str.charAt(i));
        }
        if (hasNull)
            writer.put((byte) 0);
    }
    private void putLinkString(BiffBookWriter writer, String str) throws Exception {
        putUtf16String(writer, str, -1);
    }
    private static void putAsciiLinkString(BiffBookWriter writer, String str) throws Exception {
        putByteString(writer, str, -1);
    }
    /**
     * For relative types 2 and 4, drops each leading three-character parent segment. The separator
     * after the first ".." is reused to find the rest, so "..\..\a.xls" becomes "a.xls".
     */
    private static String stripParentRefs(int type, String str) {
        if (type == 4 || type == 2) {
            int pos = str.indexOf("..");
            if (pos == 0) {
                String nextTarget = ".." + str.charAt(2);
                while (pos == 0) {
                    str = str.substring(3);
                    pos = str.indexOf(nextTarget);
                }
            }
        }
        return str;
    }
    /**
     * Counts the segments that stripParentRefs removes, using the same scan, so the count written
     * matches the path that follows; "..\..\a.xls" gives 2.
     */
    private static int countParentRefs(int type, String str) {
        int parentCount = 0;
        if (type == 4 || type == 2) {
            int pos = str.indexOf("..");
            if (pos == 0) {
                String nextTarget = ".." + str.charAt(2);
                while (pos == 0) {
                    parentCount++;
                    str = str.substring(3);
                    pos = str.indexOf(nextTarget);
                }
            }
        }
        return parentCount;
    }
    /**
     * Writes a file-link body in the order the reader consumes it: class and id words, the
     * up-level count, the 8-bit path, fixed filler, then a wide copy of the path. With noUpLinks
     * the path goes out unchanged with a count of 0.
     */
    private void writeFileLink(Hyperlink hlink, String fileName, boolean noUpLinks) throws Exception {
                    writer.putInt((0x303));       // linkClass
                    writer.putInt(0);             // link UUID GUID part
                    writer.putInt(0x000000c0);    // link UUID GUID part
                    writer.putInt(0x46000000);    // link UUID GUID part
                    if (noUpLinks) {
                        writer.putShort((short) 0);
                    } else {
                        writer.putShort((short) countParentRefs(hlink.getType(), fileName));   // how many levels up the path?
                        fileName = stripParentRefs(hlink.getType(), fileName);
                    }
                    putAsciiLinkString(writer, fileName);
                    // This word and the five zeros fill the 24 bytes the reader skips after the
                    // 8-bit path.
                    writer.putInt(0xdeadffff);
                    for (int i=0; i<5; i++)
                        writer.putInt(0);
                    final int nStrLen = fileName.length(); // count of double-byte chars
                    // The first size also covers the 4-byte byte count and the 2-byte tag; a
                    // 5-character path writes 16, then 10.
                    writer.putInt(nStrLen*2 + 6);
                    writer.putInt(nStrLen*2);
                    writer.putShort((short) 3);
                    // A positive count writes no length and no null; the reader takes the length
                    // from the byte count just written.
                    putUtf16String(writer, fileName, nStrLen);
    }        
    /**
    * Writes the hyperlink as an HLINK record, followed by a QUICKTIP record if it has a tool tip
    * @param hlink The hyperlink to write
    */
    public void write(Hyperlink hlink) throws Exception {
        writer.start(440);
        CellRange3 bounds = hlink.getBounds();
        writer.putShort((short) bounds.getRow1());
        writer.putShort((short) bounds.getRow2());
        writer.putShort((short) bounds.getCol1());
        writer.putShort((short) bounds.getCol2());
        writer.put(_LINK_HEADER);    
        int hlinkType = hlink.getType();
        switch (hlinkType)
        {
            case 0:
                // When localAnchor returns a file reference, the link is written as a file link to
                // it, followed by the place after ']'. Otherwise the whole string is the anchor
                // and only flag 8 is set.
                String locRef = Hyperlink.localAnchor(hlink.getLinkString());
                if (locRef != null) {
                    // If the reference is not the same sheet, the link is written as absolute,
                    // with flags 11 and no up-level count; otherwise the flags are 9 and leading
                    // parent segments become a count.
                    boolean noUpLinks = !Hyperlink.isSameSheet(hlink.getSheet(), locRef);
                    int flags = 8 | (noUpLinks ? 3 : 1);
                    writer.putInt(flags);
                    writeFileLink(hlink, locRef, noUpLinks);
                    // the place in that workbook follows, as flag 8 tells the reader
                    putLinkString(writer, hlink.getLinkString().substring(hlink.getLinkString().indexOf(']') + 1));
                }
                else {
                    writer.putInt(8);
                    putLinkString(writer, hlink.getLinkString());
                }
                break;
            case 1:
            case 2:                    
                // Type 1 gets flags 3 and type 2 gets 1, matching the reader's bit-2 test for
                // absolute URLs.
                writer.putInt((hlinkType != 1) ? 1 : 3);       // flags
                writer.putInt(0x79eac9e0);                  // URL linkClass
                writer.putInt(0x11cebaf9); // link UUID GUID part
                writer.putInt(0xaa00828c); // link UUID GUID part
                writer.putInt(0x0ba94b00); // link UUID GUID part
                final int nStrLen = hlink.getLinkString().length() + 1;  // (count double-byte chars)
                writer.putInt(nStrLen*2);
                putUtf16String(writer, hlink.getLinkString(), nStrLen-1);
                writer.putShort((short) 0);  // terminating null
                break;
            case 3:
            case 4:
                String anchor = Hyperlink.anchorPart(hlink.getLinkString());
                if (anchor == null) {
                    writer.putInt(hlinkType != 3 ? 1 : 3);
                    writeFileLink(hlink, hlink.getLinkString(), hlinkType == 3);
                } else {
                    // Flag 8 tells the reader an anchor follows the file body; getFileName
                    // supplies the path part.
                    int flags = hlinkType != 3 ? 1 : 3;
                    flags |= 8;
                    writer.putInt(flags);
                    writeFileLink(hlink, Hyperlink.getFileName(hlink.getLinkString()), hlinkType == 3);
                    putLinkString(writer, anchor);
                }
                break;
            case 5:
                // 0x103 sets the 0x100 target bit the reader checks first, together with bits 1
                // and 2.
                writer.putInt(0x103);
                putLinkString(writer, hlink.getLinkString());
                break;
            default:
                break;        
        }
        writer.write();
        // The tip goes out as zero-terminated 16-bit characters with no length, the form
        // readToolTip loops over.
        if (hlink.getToolTipString() != null) {
            writer.start(2048);
            writer.putShort((short) bounds.getRow1());
            writer.putShort((short) bounds.getRow2());
            writer.putShort((short) bounds.getCol1());
            writer.putShort((short) bounds.getCol2());
            for (int i=0; i<hlink.getToolTipString().length(); i++)
                writer.putShort((short) hlink.getToolTipString().charAt(i));
            writer.putShort((short) 0);
            writer.write();
        }
    }
}
