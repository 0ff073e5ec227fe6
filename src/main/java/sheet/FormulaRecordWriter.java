/*
 * Declares the steps for preparing formulas and writing their records through a BiffBookWriter:
 * formulas are prepared and sized per sheet, and then formulas, extern sheets, supporting books
 * and the shared tables are written.
 */
package sheet;

public interface FormulaRecordWriter
{
  int getExternSheetIndex(Worksheet sheet);

  byte[] getPostfix();

  int getPostfixSize();

  int getTotalSize();

  boolean hadUnsupportedFeature();

  int prepareFormula(Formula formula, int areas, int dataTables, int names, int externSheets);

  void startSheet(Worksheet sheet);

  void prepareAllTablesForWrite();

  void writeConsolidationRange(BiffBookWriter writer, SharedFormula formula) throws Exception;

  void writeExternSheets(Worksheet sheet, BiffBookWriter writer) throws Exception;

  void writeFormulas(BiffBookWriter writer) throws Exception;

  void writeSupBooks(BiffBookWriter writer) throws Exception;

  void writeSharedFields(BiffBookWriter writer) throws Exception;

  void writeSharedGroupings(BiffBookWriter writer) throws Exception;

  void writeSharedVRefs(BiffBookWriter writer) throws Exception;

  void writeSharedVNames(BiffBookWriter writer) throws Exception;
}
