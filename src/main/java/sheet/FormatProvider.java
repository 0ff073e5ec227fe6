package sheet;

/**
 * A source of the format of a selection, read in the parts of a cell style.
 */
public interface FormatProvider extends CellStyle2
{
}
