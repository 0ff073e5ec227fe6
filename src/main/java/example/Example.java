package example;

import com.selnotia.WorkBook;

/**
 * What a caller of the library does: a workbook with cells and formulas, recalculated, written
 * to an Excel 97 file and read back.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        String file = args.length > 0 ? args[0] : "example.xls";

        WorkBook book = new WorkBook();
        book.setSheetName(0, "Sales");
        book.setText(0, 0, "Item");
        book.setText(0, 1, "Price");
        book.setText(1, 0, "Pens");
        book.setNumber(1, 1, 2.5);
        book.setText(2, 0, "Paper");
        book.setNumber(2, 1, 4.25);
        book.setText(3, 0, "Total");
        book.setFormula(3, 1, "SUM(B2:B3)");
        book.recalc();
        System.out.println("Total " + book.getFormula(3, 1) + " = " + book.getNumber(3, 1));

        book.write(file);
        System.out.println("Wrote " + file);

        WorkBook copy = new WorkBook();
        copy.read(file);
        System.out.println("Read back from sheet " + copy.getSheetName(0) + ": " + copy.getText(3, 0)
                + " " + copy.getFormula(3, 1) + " = " + copy.getNumber(3, 1));
    }
}
