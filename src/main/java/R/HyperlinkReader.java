/*
 * Decodes hyperlink and tool-tip records from a BIFF8 or later sheet stream into Hyperlink objects
 * on the worksheet being read. The record dispatcher calls read with each record type. An HLINK
 * record becomes a Hyperlink whose bounds, type and link string come from readHyperlinkData. A
 * QUICKTIP record's text is set on the first hyperlink the sheet returns for the same cell range.
 * Every field comes from the shared BiffBookReader, so the helpers consume bytes strictly in
 * record order and must be called in exactly the order the record lays them out.
 */
package R;

import app.binary.LocalizedException;
import sheet.Book;
import sheet.BiffBookReader;
import sheet.BiffRecordReader;
import sheet.Worksheet;

public class HyperlinkReader implements BiffRecordReader.SubReader {
    private final BiffBookReader reader;
    /**
     * Version of the stream being read; below 8, read declines every record.
     */
    private final int biffVersion;
    private final Book book;

    public HyperlinkReader(Book book, BiffBookReader reader, int biffVersion) {
        this.book = book;
        this.reader = reader;
        this.biffVersion = biffVersion;
    }
    
    public void onBookFinished() throws LocalizedException {
        // hyperlinks aren't interested in this event
    }

    /**
     * Returns true when the record was consumed and false so another sub reader can take it; for
     * BIFF versions under 8 every record is declined, so earlier streams yield no hyperlinks here.
     */
    public boolean read(int recordType, Worksheet sheet) throws Exception {
        if (biffVersion < 8)
            return false;
        
        boolean handled = true;
        switch (recordType) {
            case 440:      // HLINK record
                readHyperlink(sheet); 
                break;
            case 2048:     // QUICKTIP record
                readToolTip(sheet);
                break;
            default: handled = false;
        }
        return handled;    
    }
    /**
     * A link whose type is not recognised is not added to the sheet; if it already has an anchor,
     * its bounds are passed to remove instead.
     */
    private Hyperlink readHyperlink(Worksheet sheet) throws Exception {
        Hyperlink hyperlink = new Hyperlink(sheet);
        if (readHyperlinkData(hyperlink)) {
            sheet.addHyperlink(hyperlink);
        } else {
            if (hyperlink.getAnchor() != null) {
                hyperlink.remove(hyperlink.getBounds());
            }
        }
        return hyperlink;
    }
    private void readToolTip(Worksheet sheet) throws Exception {
        // When isF1BeforeVersion11 reports true, two bytes precede the cell range and are skipped.
        if (reader.isF1BeforeVersion11())
            reader.skip(2);
        
        // The range is stored as first row, last row, first column, last column, the same order
        // the writer emits.
        int roword1 = reader.getWord();
        final int roword2 = reader.getWord();
        final int colword1 = reader.getWord();
        final int colword2 = reader.getWord();
        
        // The tip is a run of 16-bit characters ended by a zero word, with no length; for example,
        // words 0x48, 0x69, 0 give "Hi".
        final StringBuffer buf = new StringBuffer();
        char ch = (char) reader.getWord();
        while (ch != 0) {
            buf.append(ch);
            ch = (char) reader.getWord();
        }
        String toolTip = buf.toString();
        // An empty tip is ignored; otherwise the range is passed as row1, col1, row2, col2 and the
        // tip goes to the first hyperlink returned.
        if (toolTip != null && toolTip.length() > 0) {
            sheet.getHyperlinks(roword1, colword1, roword2, colword2).getHyperlink(0).setToolTip(toolTip);
        }
    }
    /**
     * Reads count 16-bit characters. A count of zero or less means a 32-bit length comes first,
     * and a negative count also means a null follows the counted characters. For example, the
     * writer's "ok" with -1 is 3, 'o', 'k', 0: the loop reads 'o' and 'k', meets the null as the
     * third character and returns "ok" with nothing left to skip.
     */
    private String readUtf16String(int count) throws Exception {
        boolean hasNull = count < 0;
        
        if (count <= 0)
            count = reader.getInt();
        StringBuffer sbuf = new StringBuffer();
        for (int i=0; i<count; i++) {
            char ch = (char) reader.getWord();
            if (ch == 0)
                return sbuf.toString();  // cope with the terminating null of a string with its prepended count not counting the null
            sbuf.append(ch);
        }
        if (hasNull)
            reader.skip(2);
        return sbuf.toString();
    }
    /**
     * Same contract as readUtf16String, but with one byte per character and a one-byte terminating
     * null.
     */
    private String readByteString(int count) throws Exception {
        boolean hasNull = count < 0;
        
        if (count <= 0)
            count = reader.getInt();
        StringBuffer sbuf = new StringBuffer();
        for (int i=0; i<count; i++) {
            char ch = (char) reader.get();
            if (ch == 0)
                return sbuf.toString();  // cope with the terminating null of a string with its prepended count not counting the null
            sbuf.append(ch);
        }
        if (hasNull)
            reader.skip(1);
        return sbuf.toString();
    }
    /**
    * Reads the bounds, type and link string of an HLINK record into the given <code>Hyperlink</code>
    * @return true if the link type was recognised
    */
    private boolean readHyperlinkData(Hyperlink hyperlink) throws Exception {
        int row1 = reader.getWord();
        int row2 = reader.getWord();
        int col1 = reader.getWord();
        int col2 = reader.getWord();
        // Skips the fixed 20 bytes after the range, the same span the writer fills from its link
        // header.
        reader.skip(20);
        
        // These flag bits decide which optional parts follow, in this order: description, then
        // either the 0x100 target string or a link-class body, then the anchor.
        int flags = reader.getInt();
        
        String desc = null;
        // Either bit 0x04 or 0x10 means a description is present; it is read only to keep the
        // position in step and is not stored.
        boolean hasDescription = (flags & 0x14) != 0;
        if (hasDescription) {
            desc = readUtf16String(-1);
        }
        
        int type = -1;  // -1 marks an unrecognised link
        String targetString = null;
        boolean hasTarget = (flags & 0x100) != 0;
        if (hasTarget) {
            // A 0x100 target becomes type 5, with both backslashes and forward slashes turned into
            // the platform file separator.
            targetString = Hyperlink.replace(Hyperlink.replace(readUtf16String(-1), "\\", java.io.File.separator), "/", java.io.File.separator);
            type = 5;
        } else {
            boolean hasLinkClass = (flags & 1) != 0;
            if (hasLinkClass) {
                // Masked into a long so that the high-bit class value 0x79EAC9E0 compares as a
                // positive number rather than a negative int.
                long linkClass = reader.getInt() & 0xffffffffL;
                if (linkClass == 0x303L) {
                    // this is a link to a file

                    boolean absoluteFilePath = (flags & 2) != 0;
                    // Flag bit 2 separates absolute file links (type 3) from relative ones (type
                    // 4).
                    type = (absoluteFilePath) ? 3 : 4;
                    reader.skip(12);
                    
                    // Number of "..\" segments to put back in front of the path.
                    int upLevelCount = reader.getWord();
                    // The 8-bit path, with its length first and a trailing null.
                    targetString = readByteString(-1);
                    reader.skip(24);
                    // A nonzero length means a wide-character copy of the path follows, and it
                    // replaces the 8-bit path when it is not empty.
                    int nStrLen = reader.getInt();
                    if (nStrLen != 0) {
                        int nDoubleByteChars = reader.getInt();
                        reader.skip(2);
                        // nDoubleByteChars counts bytes, so halving gives characters: 10 bytes
                        // read 5 characters, while 0 or 1 bytes give an empty string without
                        // reading anything.
                        String sTarget2 = (nDoubleByteChars / 2 == 0) ? "" : readUtf16String(nDoubleByteChars / 2);
                        if (sTarget2 != null && sTarget2.length() > 0) {
                            targetString = sTarget2;
                        }
                    }
                    // For example, an upLevelCount of 2 with "a.xls" gives "..\..\a.xls" before
                    // the separator conversion below.
                    if (upLevelCount > 0) {
                        String upLevelStr = "";
                        while (upLevelCount > 0) {
                            upLevelCount--;
                            upLevelStr += "..\\";
                        }
                        targetString = upLevelStr + targetString;
                    }
                    targetString = Hyperlink.replace(Hyperlink.replace(targetString, "\\", java.io.File.separator), "/", java.io.File.separator);
                } else if (linkClass == 0x79EAC9E0L) {
                    // this is a link to URL
                    boolean absoluteURL = (flags & 2) != 0;
                    // Flag bit 2 gives an absolute URL (type 1); otherwise the URL is relative
                    // (type 2).
                    type = (absoluteURL) ? 1 : 2;
                    reader.skip(12);
                    int nStrLen = reader.getInt();  // number of bytes to widechars + terminating null
                    // Half the byte count includes the null, so the null ends the read early; for
                    // example, 10 bytes read 4 characters and then stop.
                    String sTarget = readUtf16String(nStrLen/2);
                    // URLs end up with forward slashes whatever the platform separator is.
                    sTarget = Hyperlink.replace(sTarget, "\\", "/");
                    targetString = Hyperlink.replace(sTarget, java.io.File.separator, "/");
                }
            }
        }      
        
        // read anchor if present and build targetString
        boolean hasAnchor = (flags & 8) != 0;
        // With no target yet, the anchor alone is the link and the type becomes 0; otherwise it is
        // appended after '#', as in "book.xls#Sheet1!A1".
        if (hasAnchor) {
            if (targetString == null) {
                type = 0;
                targetString = readUtf16String(-1);
            } else {
                String anchor = readUtf16String(-1);    
                targetString += "#" + anchor;
            }
        }
        
        // setBounds takes row1, col1, row2, col2, which differs from the record order.
        hyperlink.setBounds(row1, col1, row2, col2);
        hyperlink.setType((byte) type);
        hyperlink.setLinkString(targetString);
        // The tool tip starts cleared, so a link keeps no tip unless a QUICKTIP record sets one.
        hyperlink.setToolTip(null);
        return (hyperlink.getType() != -1);
    }
}
