package sheet;

import app.binary.CollationKey;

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
}
