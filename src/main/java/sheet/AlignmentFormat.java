/*
 * Extends the inherited cell alignment with a merge-cells flag and an indent, and keeps the indent
 * consistent with the horizontal alignment. setIndent and setHorizontalAlignment call each other.
 * A nonzero indent switches a defined alignment that is neither left nor right to left. A defined
 * alignment other than left or right resets a defined nonzero indent to 0. combine runs the
 * inherited merge, then lays another format's defined indent and merge flag over this one.
 */
package sheet;

import app.paint.DocumentContext;

import app.paint.CellAlignment;

import app.paint.TextAlignment;

import app.binary.CopyInfo;

import app.binary.CopyableContainer;

import app.binary.CopySource;

import app.binary.ErrorDefinitions;

import app.binary.LocalizedException;

import app.binary.PropertyHolder;

public class AlignmentFormat
  extends CellAlignment
  implements AlignmentProperties
{
  private boolean mergeCells;
  private int indent;
  
  protected AlignmentFormat(AlignmentFormat src, CopyInfo info)
  {
    super(src, info);
  }
  
  public AlignmentFormat(DocumentContext context)
  {
    super(context);
  }
  
  public void init()
  {
    super.init();
    // New formats start with general horizontal alignment.
    this.horizontal = eHorizontalGeneral;
  }
  
  public CopyableContainer newInstance(CopyInfo info)
  {
    return new AlignmentFormat(this, info);
  }
  
  public void copy(CopySource src, CopyInfo info)
  {
    // src must be an AlignmentFormat or the cast throws ClassCastException; the local fields are
    // copied before the base class copies the rest.
    AlignmentFormat other = (AlignmentFormat)src;
    this.mergeCells = other.mergeCells;
    this.indent = other.indent;
    super.copy(src, info);
  }
  
  public boolean isMergeCells()
  {
    return this.mergeCells;
  }
  
  public void setMergeCells(boolean mergeCells)
  {
    this.mergeCells = mergeCells;
    setDefineProp(eMergeCells, true);
  }
  
  public int getIndent()
  {
    return this.indent;
  }
  
  public void setIndent(int indent)
  {
    // Clamps to the range 0 to 250, so -3 becomes 0 and 300 becomes 250.
    this.indent = Math.max(0, Math.min(indent, 250));
    setDefineProp(eIndent, true);
    // Only an alignment that is already defined is switched to left; the call back into
    // setHorizontalAlignment then sees left and does not call setIndent again.
    if ((this.indent != 0) && (isDefineProp(eHorizontalAlignment)) && (this.horizontal != eHorizontalLeft) && (this.horizontal != eHorizontalRight)) {
      setHorizontalAlignment(eHorizontalLeft);
    }
  }
  
  public void setHorizontalAlignment(TextAlignment.EHorizontal horizontal)
  {
    super.setHorizontalAlignment(horizontal);
    // The nested setIndent(0) cannot loop back, because setIndent only changes the alignment for a
    // nonzero indent.
    if ((horizontal != eHorizontalLeft) && (horizontal != eHorizontalRight) && (isDefineProp(eIndent)) && (this.indent != 0)) {
      setIndent(0);
    }
  }
  
  public String toString()
  {
    return super.toString();
  }
  
  public void validateProperty(PropertyHolder.EProperty property)
    throws ErrorDefinitions
  {
    try
    {
      super.validateProperty(property);
    }
    catch (ErrorDefinitions e)
    {
      // Errors for TextAlignment properties are swallowed, so those properties count as valid
      // here; any other failure is rethrown.
      if (!(property instanceof TextAlignment.EProperty)) {
        throw e;
      }
    }
  }
  
  public TextAlignment.EHorizontal getEHorizontal(short code)
    throws LocalizedException
  {
    // Codes 0, 4 and 6 are resolved here; every other code goes to the base class, which may throw
    // LocalizedException.
    switch (code)
    {
    case 0: 
      return eHorizontalGeneral;
    case 4: 
      return eHorizontalFill;
    case 6: 
      return eHorizontalCenterAcrossCells;
    }
    return super.getEHorizontal(code);
  }
  
  public void combine(CellAlignment alignment)
  {
    super.combine(alignment);
    // The base merge has already run for any alignment, but only a defined AlignmentFormat also
    // contributes its indent and merge flag.
    if ((!alignment.isDefined()) || (!(alignment instanceof AlignmentFormat))) {
      return;
    }
    AlignmentFormat other = (AlignmentFormat)alignment;
    // Only properties the other format has defined overwrite this one, and setIndent may reset the
    // horizontal alignment as a side effect.
    if (other.isDefined(eIndent)) {
      setIndent(other.getIndent());
    }
    if (other.isDefined(eMergeCells)) {
      setMergeCells(other.isMergeCells());
    }
  }
}
