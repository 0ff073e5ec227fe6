/*
 * Gives chart titles their own type without adding anything to the Label contract.
 */
package chart;

public interface ChartTitle extends Label {
}
