package formula;

import app.binary.CollationKey;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.CopyableIndexedObject;
import sheet.FormulaFixup;

/**
 * A name that the formulas of the books share, such as the name of a field, a grouping or a
 * virtual name of a data extension. m_objs holds what each field parser made of the name, by the
 * index of the parser.
 */
public class SharedName extends CopyableIndexedObject
{
    public final CollationKey m_stName;
    public FormulaFixup[] m_objs = new FormulaFixup[4];

    public SharedName( CollationKey name )
        { m_stName = name; }

    @Override
    protected CopyableContainer sharedNewInstance( CopyInfo ci )
        { return new SharedName( m_stName ); }

    @Override
    protected void sharedCopy( CopySource src, CopyInfo ci )
        { m_objs = ((SharedName) src).m_objs.clone(); }

    /** Names compare by their text. */
    public int compare( CopySource src )
        { return m_stName.compare( ((SharedName) src).m_stName ); }

    public void setUsed() { setUsedIndexFlag(); }
}
