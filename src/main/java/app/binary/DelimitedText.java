/*
 * Keeps several items packed in one char array, where any char whose tokenizer parse weight equals
 * the separator's weight ends an item. Nothing is indexed: getItemOffset walks separators to find
 * an item's start, getItemLen scans on to the next separator or the end, and getItem and
 * equalsItem combine the two.
 */
package app.binary;

/**
 * Class for storing a list of delimited character sequences.
 */
public class DelimitedText extends ChartData {

//////////////////////////////////////////////////////////////////////////////////////////////////
//
  /*
   * Member variables
   */
//
//////////////////////////////////////////////////////////////////////////////////////////////////

    /** Tokenizer providing the parse weight of each character */
    final WeightTable tokenizer;
    /** Separator weight */
    public final CharValue m_ctSeparator; 
    /**
     * Packed item text, or null when there are no items.
     */
    public char[] m_items;

//////////////////////////////////////////////////////////////////////////////////////////////////
//
  /*
   * Constructors
   */
//
//////////////////////////////////////////////////////////////////////////////////////////////////

    public DelimitedText(WeightTable tokenizer, CharValue ctSeparator)
    {
        this.tokenizer=tokenizer;
        m_ctSeparator=ctSeparator;
    }

//////////////////////////////////////////////////////////////////////////////////////////////////
//
  /*
   * Public methods
   */
//
//////////////////////////////////////////////////////////////////////////////////////////////////

    public void copy(CopySource src, CopyInfo info)
    {
        // The cast fails with ClassCastException for any other source type; info is ignored.
        copy((DelimitedText)src);
    }
  
    public boolean equalsItem(CharBuffer rSrc,int iItem) throws ErrorDefinitions 
    {
        int off=getItemOffset(iItem), len=getItemLen(off);
        
        if (rSrc.getLength()!=len)
            return false;
        
        // Lengths match here, so chars are compared from last to first, returning false at the
        // first mismatch.
        while (len>0)
        {
            --len;
            if (rSrc.charAt(len)!=m_items[off+len])
                return false;
        }
        return true;
    }
    
    public String getItem(int iItem) throws ErrorDefinitions
    {
        int iOffset=getItemOffset(iItem);
    
        return new String(m_items,iOffset,getItemLen(iOffset));
    }
    
    /**
     * Retrieve the length of the item
     */
    public int getItemLen(int iOffset)
    {
        int iEnd=iOffset;    
        
        // For "ab,c" with ',' as separator and offset 0 this stops at the comma and returns 2; an
        // offset at the array end returns 0.
        while (iEnd<m_items.length && tokenizer.getParseWeight(m_items[iEnd])!=m_ctSeparator.m_nWeight) 
            ++iEnd;
    
      return iEnd-iOffset;
    }
    
    /**
     * Retrieve the offset of the item with the given index
     */
    public int getItemOffset(int iItem) throws ErrorDefinitions
    {
        if (null!=m_items)
        {
            for (int iOffset=0;iOffset<m_items.length;)
            {
                if (0==iItem--)
                    return iOffset;
                
                while (iOffset<m_items.length && tokenizer.getParseWeight(m_items[iOffset++])!=m_ctSeparator.m_nWeight);
                
                // The inner loop's post-increment leaves iOffset just past the separator, so "a,b"
                // with ',' as separator gives 2 for item 1.
                if (0==iItem) 
                    return iOffset;
            }
        }
        // Reached when m_items is null or empty, or the loop runs off the array end; a negative
        // index always lands here.
        throw new ErrorDefinitions();
    }
    
    public int getNrItems()
    {
        int nItems=0;
        
        if (null!=m_items)
        {
            // Each outer pass counts one item and skips past its separator, so "a,b" gives 2 and
            // "a," gives 1.
            for (int i=0;i<m_items.length;++nItems)
                while (i<m_items.length && tokenizer.getParseWeight(m_items[i++])!=m_ctSeparator.m_nWeight);
        }
    
      return nItems;
    }
    
    /**
     * Release contents
     */
    public void clear()
    {
      m_items=null;
    }
    
    public void setItems(String sConfig) 
    {
        // An empty string leaves m_items null rather than an empty array.
        if (null!=sConfig && 0!=sConfig.length()) 
            setAllocedItems(sConfig.toCharArray());
        else
            clear();
    }
    
    public void setAllocedItems(char[] cSrcItem) 
    {
        m_items=cSrcItem;
    }
    
    /**
     * Duplicate contents of source
     */
    public void copy(DelimitedText aSrc)
    {
        // A null m_items in aSrc leaves this with no items.
        if (null==aSrc.m_items)
        {
            m_items=null;
            return;
        }
        m_items=new char[aSrc.m_items.length];
        System.arraycopy(aSrc.m_items,0,m_items,0,m_items.length);
    }

    public CopyableContainer newInstance(CopyInfo info) 
    {
        return new DelimitedText(tokenizer,m_ctSeparator);
    }
}
