package formula;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.CopyableIndexedObject;
import app.binary.ItemArray;
import app.binary.LockGroup;
import sheet.Book;

/**
 * A book that formulas refer to (a SUPBOOK record): the book itself, another book, loaded or not,
 * or the add-in functions. It keeps the sheet names and the extern names of a book that is not
 * loaded.
 */
public class SupBook extends CopyableIndexedObject
{
    final FormulaBuilder builder;
    /** the book when it is loaded, else null */
    public Book book;
    /** the supporting book of the add-in functions */
    public boolean addIn;
    private String name;
    /** TextValue for each sheet of a book that is not loaded */
    public ItemArray sheetNames = new ItemArray( TextValue.class );
    /** ExternName for each name of the book that formulas use */
    public ItemArray externNames = new ItemArray( ExternName.class );

    public SupBook( FormulaBuilder builder )
        { this.builder = builder; }

    @Override
    protected CopyableContainer sharedNewInstance( CopyInfo ci )
        { return new SupBook( builder ); }

    @Override
    protected void sharedCopy( CopySource src, CopyInfo ci )
        {
        SupBook other = (SupBook) src;
        book = other.book;
        addIn = other.addIn;
        name = other.name;
        sheetNames = new ItemArray( TextValue.class );
        for (int i = 0; i < other.getSheetNameCount(); i++)
            sheetNames.add( other.getSheetName( i ) );
        externNames = new ItemArray( ExternName.class );
        for (int i = 0; i < other.getExternNameCount(); i++)
            externNames.add( other.getExternName( i ) );
        }

    /** Books compare by the loaded book, else by name; the add-in book by that alone. */
    public int compare( CopySource src )
        {
        SupBook other = (SupBook) src;
        if (other.addIn || addIn)
            return other.addIn == addIn ? 0 : 1;
        if (other.book != null || book != null)
            return other.book == book ? 0 : 1;
        return other.name != null && name != null && builder.m_group.equalsIgnoreCase( other.name, name ) ? 0 : 1;
        }

    /**
     * Its names are counted anew with the book, when the formulas that use them are visited; a
     * loaded book takes the names of its sheets as they stand, in their order, for the file.
     */
    @Override
    public void setUnusedIndexFlag()
        {
        super.setUnusedIndexFlag();
        if (book != null)
            {
            sheetNames.clear();
            for (int i = 0; i < book.getSheetCount(); i++)
                addSheetName( book.getSheetImpl( i ).getName() );
            }
        sheetNames.setNewIndexToUnused();
        externNames.setNewIndexToUnused();
        }

    public void setName( String name ) { this.name = name; }

    /** The name of the book: its file name when it is loaded. */
    public String getName()
        { return book != null ? book.getName() : name; }

    public int getSheetNameCount() { return sheetNames.getSize(); }

    public TextValue getSheetName( int index ) { return (TextValue) sheetNames.getObject( index ); }

    /** Returns the index of the sheet name, or -1. */
    public int indexOfSheetName( String sheet )
        {
        for (int i = getSheetNameCount(); i-- > 0; )
            if (builder.m_group.equalsIgnoreCase( getSheetName( i ).text, sheet ))
                return i;
        return -1;
        }

    /** Returns the index of the sheet in the loaded book, or of the sheet name. */
    public int findSheetIndex( String sheet )
        {
        if (book != null)
            {
            for (int i = book.getSheetCount(); i-- > 0; )
                if (builder.m_group.equalsIgnoreCase( book.getSheetImpl( i ).getName(), sheet ))
                    return i;
            return -1;
            }
        return indexOfSheetName( sheet );
        }

    /** Adds the sheet name unless it is there, and returns its index. */
    public int addSheetName( String sheet )
        {
        int index = indexOfSheetName( sheet );
        if (index < 0)
            {
            TextValue text = new TextValue( builder, sheet );
            index = getSheetNameCount();
            sheetNames.add( text );
            text.setLegacyNewIndex( index );
            }
        return index;
        }

    public int getExternNameCount() { return externNames.getSize(); }

    public ExternName getExternName( int index ) { return (ExternName) externNames.getObject( index ); }

    /** Returns the extern name of the book with the name and sheet, made if need be. */
    public ExternName getOrCreateName( LockGroup group, String nameText, int sheet )
        {
        for (int i = getExternNameCount(); i-- > 0; )
            {
            ExternName en = getExternName( i );
            if (en.sheetIndex == sheet && group.equalsIgnoreCase( en.name, nameText ))
                return en;
            }
        ExternName en = new ExternName( builder );
        en.name = nameText;
        en.sheetIndex = sheet;
        en.nameIndex = getExternNameCount();
        if (book != null)
            en.definedName = book.findDefinedName( sheet >= 0 ? book.getSheetImpl( sheet ).getName() + '!' + nameText : nameText );
        externNames.add( en );
        return en;
        }

    /** Binds the book of a file that is read to the loaded book of its name. */
    public void resolveBook( Book workbook )
        {
        if (book == null && !addIn && name != null)
            book = builder.findBook( name );
        }
}
