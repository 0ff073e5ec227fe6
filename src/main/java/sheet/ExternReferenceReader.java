package sheet;

import app.binary.InvalidFileException;

import com.selnotia.ss.CalcFieldValue;

import java.io.IOException;

/**
 * An interface between BIFF reading code and extern reference readers.
 */
public interface ExternReferenceReader
	{
	Formula getFormulaFromIndex(int sharedFormulaIndex, int flags)
			throws Exception;
	void readExternName(String name, boolean builtin, int nbExtern);
	Worksheet getSheetFromOldIndex(int oldIndex);
	/**
	 * This overload is given a Worksheet and an ExternalName; the next one takes only integer
	 * indexes.
	 */
	void readExternSheet(Worksheet sheet, int externBook, ExternalName external);
	void readExternSheet(int osn, int externBook, int toBook, int firstSheet, int lastSheet);
	Formula readFormula(byte[] bytes, int offset, int length, int cch,
							Worksheet sheet, int row, int column, int flags);
	void readFormulas(BiffBookReader reader) throws Exception;
	/** The values the names of the formulas read next stand for, by index; null: the book's names. */
	void setBoundValues(CalcFieldValue[] values);
	void readSupBook(boolean externbook, boolean addinBook, String url, String[] external);
	void readSharedField(String field);
	void readSharedGrouping(String field);
	void readSharedVName(String field);
	void readSharedVRef(int bookIndex, int externRef);
	SharedFormula readConsolidationRange(BiffBookReader reader, boolean makeNull)
			throws InvalidFileException, IOException;
	/**
	 * Both finish calls may throw InvalidFileException, so a file can be rejected when the globals
	 * end or when each sheet ends.
	 */
	void finishGlobals() throws InvalidFileException;
	void finishSheet(Worksheet sheet) throws InvalidFileException;
	};
