/*
 * Marker type: a control source is a Tagged object and adds no members of its own.
 */
package app.drawing;

import app.binary.Tagged;

public interface ControlSource extends Tagged {}
