/*
 * Writes .xls files that carry protection or an open password through SpreadsheetModel, then reads
 * them back. Each model starts fresh with automatic recalculation off. One test protects the book
 * and checks that its cell text is not in the file as plain bytes, yet the file reads back with no
 * password. The other saves with an open password through SaveOptions and reads through
 * FileWriteOptions.
 */
package sheet;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

/**
 * Encrypted .xls files through the model that WorkBook starts (WorkBook itself takes no password).
 */
class IoEncryptionTest
{
    private static SpreadsheetModel model() throws Exception
    {
        SpreadsheetModel m = SpreadsheetModel.Factory.create();
        m.initWorkbook();
        m.setAutoRecalc(false);
        return m;
    }

    @Test
    void aProtectedBookIsEncryptedWithTheDefaultPasswordAndReadBack() throws Exception
    {
        SpreadsheetModel m = model();
        m.setText(0, 0, 0, "secret text");
        m.setNumber(0, 1, 0, 42);
        m.setBookProtection(true, "pw", 0x80000000);   // structure: the PROTECT record
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.write(out, (short) 11);
        byte[] file = out.toByteArray();
        // Decoding as ISO-8859-1 maps each byte to one char, so finding no "secret text" means the
        // text is not in the file as plain one-byte characters.
        assertEquals(-1, new String(file, "ISO-8859-1").indexOf("secret text"));

        SpreadsheetModel back = model();
        // Read with no password at all: the protection password set above is not needed to open
        // the file.
        back.read(new ByteArrayInputStream(file));
        assertEquals("secret text", back.getText(0, 0, 0));
        assertEquals(42, back.getNumber(0, 1, 0));
        assertTrue(back.isBookPasswordProtected());
    }

    @Test
    void aFileWithItsOwnPasswordOpensOnlyWithIt() throws Exception
    {
        SpreadsheetModel m = model();
        m.setNumber(0, 0, 0, 1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.write(out, new SaveOptions((short) 11, 0, "open", null, (short) 0));
        // With no open password the read fails with ProtectionErrors, and a wrong password fails
        // the same way below.
        assertThrows(ProtectionErrors.class, () -> model().read(new ByteArrayInputStream(out.toByteArray())));
        FileWriteOptions wrong = new FileWriteOptions();
        wrong.setOpenPassword("shut");
        assertThrows(ProtectionErrors.class, () -> model().read(new ByteArrayInputStream(out.toByteArray()), wrong));
        FileWriteOptions right = new FileWriteOptions();
        right.setOpenPassword("open");
        SpreadsheetModel back = model();
        back.read(new ByteArrayInputStream(out.toByteArray()), right);
        assertEquals(1, back.getNumber(0, 0, 0));
    }
}
