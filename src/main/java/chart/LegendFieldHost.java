/*
 * Receives a field set and reports whether field buttons are hidden.
 */
package chart;

public interface LegendFieldHost {

    void updateFields(FieldSet fieldSet);

    boolean isHideFieldButtons();

}
