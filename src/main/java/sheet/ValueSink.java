/*
 * Receives tabular values: start takes column labels and formats or a row estimate, startRow
 * optionally takes a row label, each put method writes one typed value at column index i, and done
 * takes an error flag.
 */
package sheet;

import app.binary.CharBuffer;
import app.binary.CopyTarget;
import app.binary.FormatFlag;

import java.util.Date;

/**
For copying values row by row.
*/
public interface ValueSink extends CopyTarget
{
	void start(CharBuffer[] colLabels, FormatFlag[] valueFormats);

	void start(int estRows);

	void startRow(CharBuffer rowLabel);

	void startRow();

	void done(boolean error);

	void putBoolean(int i, boolean val);

	void putDateTime(int i, double val);

	void putDateTime(int i, Date val);

	void putDouble(int i, double val);

	void putError(int i, int err);

	void putText(int i, CharBuffer val);

	void putEmpty(int i);

	boolean wantsRowLabels();

	boolean wantsColLabels();

	boolean requiresLabels();

	boolean wantsValueFormats();
}
