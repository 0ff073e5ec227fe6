/*
 * A CopyTarget whose refresh writes into a ValueSink and may throw ReferenceErrorTypes or
 * LocalizedException.
 */
package sheet;

import app.binary.CopyTarget;
import app.binary.LocalizedException;

public interface Refreshable extends CopyTarget {
	public void refresh(ValueSink target) throws ReferenceErrorTypes, LocalizedException;

	public void finishRead();
}
