/*
 * Interface for a validation rule: its formula is read and set for a given row and column in a
 * standard form and a local form, alongside a text. The property keys eRule and eText are
 * EProperty instances, whose getNextPosition hands out 0, 1, 2 and so on from one static counter
 * shared by all instances.
 */
package sheet;

import app.binary.LocalizedException;
import app.binary.PropertyHolder;

public interface ValidationRules extends PropertyHolder {
    EProperty eRule = new EProperty(); 
    EProperty eText = new EProperty(); 

    public String getRule(int row, int col);
    public String getRuleLocal(int row, int col);
    public String getText();
    public void setRule(String value, int row, int col) throws LocalizedException;
    public void setRuleLocal(String value, int row, int col) throws LocalizedException;
    public void setText(String string);

    public static final class EProperty extends PropertyHolder.EProperty {
        private static int counter = 0;
        @Override
        public int getNextPosition() {
            return counter++;
        }
    }
}
