package formula;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.CopyableIndexedObject;
import sheet.DefinedName;
import sheet.Formula;

/**
 * A name of another book or of an add-in (an EXTERNNAME record), as the SupBook keeps it. A name
 * of a loaded book is bound to its DefinedName; an add-in name to its function.
 */
public class ExternName extends CopyableIndexedObject
{
    final FormulaBuilder builder;
    /** the name as formulas show it */
    public String name;
    /** the sheet of a sheet-level name, else -1 */
    public int sheetIndex = -1;
    public DefinedName definedName;
    public AddinFunction function;
    public boolean builtIn;
    /** the index of the name in its book, as the file gives it */
    public int nameIndex;
    /** the formula of the name in its book, if the file holds one */
    public Formula definition;

    public ExternName( FormulaBuilder builder )
        { this.builder = builder; }

    @Override
    protected CopyableContainer sharedNewInstance( CopyInfo ci )
        { return new ExternName( builder ); }

    @Override
    protected void sharedCopy( CopySource src, CopyInfo ci )
        {
        ExternName other = (ExternName) src;
        name = other.name;
        sheetIndex = other.sheetIndex;
        definedName = other.definedName;
        function = other.function;
        builtIn = other.builtIn;
        nameIndex = other.nameIndex;
        definition = other.definition;
        }

    /** Names compare without regard to case, and with their sheet. */
    public int compare( CopySource src )
        {
        ExternName other = (ExternName) src;
        return other.sheetIndex == sheetIndex && other.name != null && name != null
            && builder.m_group.equalsIgnoreCase( other.name, name ) ? 0 : 1;
        }
}
