/*
 * Holds comparison settings: a compare type where 0 means compare values and setCompareIndex
 * switches it to 1, case-insensitive matching by default, and an optional lock group.
 */
package app.binary;

public class CompareOptions
{
  public short m_sCompareType;
  public boolean m_bIgnoreCase = true;
  public LockGroup m_group;
  
  public CompareOptions() {}
  
  public CompareOptions(final LockGroup group)
  {
    this();
    this.m_group = group;
  }
  
  public LockGroup getGroup()
  {
    return this.m_group;
  }
  
  public boolean isCompareValues()
  {
    return this.m_sCompareType == 0;
  }
  
  public void setCompareIndex()
  {
    this.m_sCompareType = 1;
  }
}
