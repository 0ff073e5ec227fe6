package sheet;

import app.binary.CharBuffer;
import app.binary.CollationKey;

import com.selnotia.ss.CalcFieldValue;

/**
 * Supplies virtual and group names for a formula parser, both as collation keys and as parsed
 * fixups.
 */
public interface NameResolver
{
    /**
     * Called with each resolver once it has been created.
     */
    public static interface BuilderListener
    {
        public abstract void onCreate(NameResolver nameresolver);
    }


    public abstract CollationKey getVirtualName(FormulaParser formulaparser);

    public abstract CollationKey getGroupName(FormulaParser formulaparser);

    public abstract NameResolver resolve(RegionList regionlist);

    public abstract FormulaFixup getParsedVirtualName(FormulaParser formulaparser);

    public abstract FormulaFixup getParsedGrouping(FormulaParser formulaparser);

    /**
     * The value that a name of a formula parsed with this resolver stands for, or null for a
     * name it does not know.
     */
    public abstract CalcFieldValue getBoundValue(CharBuffer name);
}
