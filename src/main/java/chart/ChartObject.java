/*
 * A marker type that adds nothing of its own to the PaperSizeCodes members.
 */
package chart;

import view.PaperSizeCodes;

public interface ChartObject extends PaperSizeCodes {
}
