/*
 * Tracks the state of each property in three 64-bit masks, changed, used and defined, where each
 * property's getMask picks its bits. Defining a property also marks it used, and un-using it also
 * undefines it, so defined bits stay a subset of used bits. The checked queries run the subclass's
 * validateProperty and answer false when it throws ErrorDefinitions, while the Prop variants skip
 * validation. copy and compare act on the three masks.
 */
package app.binary;

public abstract class PropertyState extends ChartData implements PropertyHolder
{
  protected final GroupSource source;
  private long changedMask;
  private long usedMask;
  private long definedMask;
  
  /**
   * The group source is mapped into the copy; the masks start at zero here and are filled by copy.
   */
  protected PropertyState(PropertyState source, CopyInfo copyInfo)
  {
    super(source, copyInfo);
    this.source = (GroupSource)CopyUtil.getDstCopy(source.source, copyInfo);
  }
  
  public PropertyState(final GroupSource source) {
	  this.source = source;
  }
  
  public void init()
  {
    this.changedMask = 0L;
    this.usedMask = 0L;
    this.definedMask = 0L;
  }
  
  public boolean isUndefined()
  {
    return this.definedMask == 0L;
  }
  
  public boolean isUndefined(final PropertyHolder.EProperty property)
  {
    return !isDefined(property);
  }
  
  public boolean isUsed(final PropertyHolder.EProperty property)
  {
    try
    {
      // A property the subclass rejects reads as not used rather than raising an error.
      validateProperty(property);
      return isUseProp(property);
    }
    catch (final ErrorDefinitions e) {}
    return false;
  }
  
  public void setUndefined(final PropertyHolder.EProperty property)
    throws ErrorDefinitions
  {
    setDefined(property, false);
  }
  
  public void undefineAll()
  {
    setDefined(false);
  }
  
  public void setUsed(final PropertyHolder.EProperty property, final boolean use)
  {
    setUseProp(property, use);
  }
  
  /**
   * Marks every property used and changed but leaves the defined bits alone.
   */
  public void useAll()
  {
    setAllUsed(true);
    setAllChanged(true);
  }
  
  public boolean isChanged()
  {
    return this.changedMask != 0L;
  }
  
  public boolean isChanged(final PropertyHolder.EProperty property)
  {
    try
    {
      validateProperty(property);
      return isChangeProp(property);
    }
    catch (final ErrorDefinitions e) {}
    return false;
  }
  
  public boolean isChangeProp(final PropertyHolder.EProperty property)
  {
    return (this.changedMask & property.getMask()) != 0L;
  }
  
  public boolean isChangedAndDefined(final PropertyHolder.EProperty property)
  {
    return (isChanged(property)) && (isDefined(property));
  }
  
  public void setChangeProp(final PropertyHolder.EProperty property, final boolean change)
  {
    final long mask = property.getMask();
    if (change) {
      this.changedMask |= mask;
    } else {
      this.changedMask &= ~mask;
    }
  }
  
  public void setAllChanged(final boolean change)
  {
    if (change) {
      // Long.MAX_VALUE sets bits 0 to 62; bit 63 stays clear.
      this.changedMask = Long.MAX_VALUE;
    } else {
      this.changedMask = 0L;
    }
  }
  
  public boolean isDefined()
  {
    return this.definedMask != 0L;
  }
  
  public boolean isDefined(final PropertyHolder.EProperty property)
  {
    try
    {
      validateProperty(property);
      return isDefineProp(property);
    }
    catch (final ErrorDefinitions e) {}
    return false;
  }
  
  public boolean isDefineProp(final PropertyHolder.EProperty property)
  {
    return (this.definedMask & property.getMask()) != 0L;
  }
  
  public boolean isUsed()
  {
    return this.usedMask != 0L;
  }
  
  public boolean isUseProp(final PropertyHolder.EProperty property)
  {
    return (this.usedMask & property.getMask()) != 0L;
  }
  
  public void setAllDefined(final boolean define)
  {
    if (define)
    {
      this.usedMask = Long.MAX_VALUE;
      this.definedMask = Long.MAX_VALUE;
    }
    else
    {
      // Undefining all leaves the used bits in place.
      this.definedMask = 0L;
    }
  }
  
  public void setAllUsed(final boolean use)
  {
    if (use)
    {
      this.usedMask = Long.MAX_VALUE;
    }
    else
    {
      // Clearing used also clears defined, keeping defined a subset of used; setting all used
      // leaves defined untouched.
      this.definedMask = 0L;
      this.usedMask = 0L;
    }
  }
  
  public void setDefined(final boolean define)
  {
    setAllDefined(define);
  }
  
  public void setDefined(final PropertyHolder.EProperty property, final boolean define)
    throws ErrorDefinitions
  {
    validateProperty(property);
    setDefineProp(property, define);
  }
  
  public void setDefineProp(final PropertyHolder.EProperty property, final boolean define)
  {
    final long mask = property.getMask();
    if (define)
    {
      // Defining a property always marks it used as well.
      this.usedMask |= mask;
      this.definedMask |= mask;
    }
    else
    {
      this.definedMask &= ~mask;
    }
  }
  
  public void setUseProp(final PropertyHolder.EProperty property, final boolean use)
  {
    final long mask = property.getMask();
    if (use)
    {
      this.usedMask |= mask;
    }
    else
    {
      // Un-using a property also undefines it.
      this.usedMask &= ~mask;
      this.definedMask &= ~mask;
    }
  }
  
  public abstract void validateProperty(final PropertyHolder.EProperty p0)
    throws ErrorDefinitions;
  
  public final LockGroup getGroup()
  {
    return this.source.getGroup();
  }
  
  public void copy(final CopySource src, final CopyInfo copyInfo)
  {
    // The masks are copied before the superclass copies its own state.
    final PropertyState other = (PropertyState)src;
    this.usedMask = other.usedMask;
    this.definedMask = other.definedMask;
    this.changedMask = other.changedMask;
    super.copy(src, copyInfo);
  }
  
  public int compare(final CopySource src, final CopyInfo copyInfo)
  {
    final PropertyState other = (PropertyState)src;
    // Returns 0 when all three masks match and 1 otherwise, so it gives no ordering; superclass
    // state is not compared.
    return (this.usedMask == other.usedMask) && (this.definedMask == other.definedMask) && (this.changedMask == other.changedMask) ? 0 : 1;
  }
  
  public boolean equalsFormat(final PropertyHolder format, final CopyInfo copyInfo)
  {
    // Any holder that is not a CopySource compares unequal unless it is this same object.
    return (this == format) || (((format instanceof CopySource)) && (compare((CopySource)format, copyInfo) == 0));
  }
}
