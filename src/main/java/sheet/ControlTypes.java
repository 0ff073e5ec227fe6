/*
 * Shared ShortWrapper constants giving short codes for a chart, a combo box and a field button
 * control.
 */
package sheet;

public interface ControlTypes
{

    public static final ShortWrapper eControlChart = new ShortWrapper((short) 5);

    public static final ShortWrapper eControlComboBox = new ShortWrapper((short) 20);

    public static final ShortWrapper eControlFieldButton = new ShortWrapper((short)0x7fff);

}
