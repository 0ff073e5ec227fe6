/*
 * Adds two accounting underline styles to the font-format constants, each wrapping a short
 * underline code.
 */
package sheet;

import app.paint.FontFormat;

public interface AccountingUnderlines extends FontFormat {
   FontFormat.EUnderline eUnderlineSingleAccounting = new FontFormat.EUnderline((short)33);
   FontFormat.EUnderline eUnderlineDoubleAccounting = new FontFormat.EUnderline((short)34);
}
