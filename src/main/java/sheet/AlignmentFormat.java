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
  /**
   * Adds cell merging and indent to the base cell alignment.
   */
  private boolean mergeCells;
  private int indent;
  
  protected AlignmentFormat(AlignmentFormat paramAlignmentFormat, CopyInfo paramCopyInfo)
  {
    super(paramAlignmentFormat, paramCopyInfo);
  }
  
  public AlignmentFormat(DocumentContext paramDocumentContext)
  {
    super(paramDocumentContext);
  }
  
  public void init()
  {
    super.init();
    this.horizontal = eHorizontalGeneral;
  }
  
  public CopyableContainer newInstance(CopyInfo paramCopyInfo)
  {
    return new AlignmentFormat(this, paramCopyInfo);
  }
  
  public void copy(CopySource paramCopySource, CopyInfo paramCopyInfo)
  {
    AlignmentFormat localAlignmentFormat = (AlignmentFormat)paramCopySource;
    this.mergeCells = localAlignmentFormat.mergeCells;
    this.indent = localAlignmentFormat.indent;
    // The fields are copied before the base copy, through the fields directly, so the indent and
    // alignment rule is not run again.
    super.copy(paramCopySource, paramCopyInfo);
  }
  
  public boolean isMergeCells()
  {
    return this.mergeCells;
  }
  
  public void setMergeCells(boolean paramBoolean)
  {
    this.mergeCells = paramBoolean;
    setDefineProp(eMergeCells, true);
  }
  
  public int getIndent()
  {
    return this.indent;
  }
  
  public void setIndent(int paramInt)
  {
    // Indent is clamped to 0..250, so 300 becomes 250 and -3 becomes 0.
    this.indent = Math.max(0, Math.min(paramInt, 250));
    setDefineProp(eIndent, true);
    // A non-zero indent only fits left or right alignment, so any other defined alignment is
    // changed to left.
    if ((this.indent != 0) && (isDefineProp(eHorizontalAlignment)) && (this.horizontal != eHorizontalLeft) && (this.horizontal != eHorizontalRight)) {
      setHorizontalAlignment(eHorizontalLeft);
    }
  }
  
  public void setHorizontalAlignment(TextAlignment.EHorizontal paramEHorizontal)
  {
    super.setHorizontalAlignment(paramEHorizontal);
    // Moving away from left or right clears a defined indent. The two setters don't call each
    // other back, because indent is 0 and the alignment is left.
    if ((paramEHorizontal != eHorizontalLeft) && (paramEHorizontal != eHorizontalRight) && (isDefineProp(eIndent)) && (this.indent != 0)) {
      setIndent(0);
    }
  }
  
  public String toString()
  {
    return super.toString();
  }
  
  public void validateProperty(PropertyHolder.EProperty paramEProperty)
    throws ErrorDefinitions
  {
    try
    {
      super.validateProperty(paramEProperty);
    }
    catch (ErrorDefinitions localErrorDefinitions)
    {
      if (!(paramEProperty instanceof TextAlignment.EProperty)) {
        throw localErrorDefinitions;
      }
    }
  }
  
  public TextAlignment.EHorizontal getEHorizontal(short paramShort)
    throws LocalizedException
  {
    // Codes 0, 4 and 6 are handled here. All other codes go to the base class.
    switch (paramShort)
    {
    case 0: 
      return eHorizontalGeneral;
    case 4: 
      return eHorizontalFill;
    case 6: 
      return eHorizontalCenterAcrossCells;
    }
    return super.getEHorizontal(paramShort);
  }
  
  public void combine(CellAlignment paramCellAlignment)
  {
    super.combine(paramCellAlignment);
    // Only properties defined on the other alignment are applied, through the setters, so the
    // indent rule still holds.
    if ((!paramCellAlignment.isDefined()) || (!(paramCellAlignment instanceof AlignmentFormat))) {
      return;
    }
    AlignmentFormat localAlignmentFormat = (AlignmentFormat)paramCellAlignment;
    if (localAlignmentFormat.isDefined(eIndent)) {
      setIndent(localAlignmentFormat.getIndent());
    }
    if (localAlignmentFormat.isDefined(eMergeCells)) {
      setMergeCells(localAlignmentFormat.isMergeCells());
    }
  }
}
