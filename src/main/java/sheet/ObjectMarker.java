/*
 * Marker interface that only inherits the paper size codes.
 */
package sheet;

import view.PaperSizeCodes;

public interface ObjectMarker
	extends PaperSizeCodes
{
}
