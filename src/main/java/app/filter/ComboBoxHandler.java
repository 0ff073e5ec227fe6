/*
 * Supplies the item list of one autofilter column's combo box: fixed captions for the leading
 * entries, the column's values taken from the owning AutoFilterRecord, and two trailing captions
 * when the column has empty cells. Captions are loaded from the group's resources when a model is
 * set, and selections are turned into value indexes by skipping the leading entries.
 */
package app.filter;

import app.binary.CharBuffer;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyUtil;
import app.binary.CopyableContainer;
import app.binary.FormattedNumberBuffer;

import sheet.ComboBoxControl;
import sheet.ListControl;
import sheet.ObjectAnchor;
import sheet.SheetResources;

public class ComboBoxHandler extends ListControl
{
   private final FormattedNumberBuffer textBuffer = new FormattedNumberBuffer();
   /**
    * Set from the control anchor's first column in setModel; AutoFilterRange subtracts the first
    * filter column to find the record index.
    */
   private int columnIndex; // anchor info
   // custom captions
   private CharBuffer captionAll;
   private CharBuffer captionCustom;
   private CharBuffer captionTopTen;
   private CharBuffer captionEmpty;
   private CharBuffer captionNone;
   // containing record
   private AutoFilterRecord filterRecord;
   

   /**
    * Fields are filled by sharedCopy, which shares the caption buffers by reference and maps the
    * record to its copy.
    */
   protected ComboBoxHandler(ComboBoxHandler c, CopyInfo info)
   { super(c, info);
   }

   public ComboBoxHandler(ComboBoxControl.Model model)
   { super(model, (short)3);
     filterRecord = null;
   }

   protected void setModel(ComboBoxControl.Model model)
   { super.setModel(model);
     if (model != null)
     { ObjectAnchor a = (ObjectAnchor)getModel().getFormControl().getClientAnchorReadOnly();
       columnIndex = a.getCol1();
       
       captionAll = createCaption(1073741904);
       captionCustom = createCaption(1073741905);
       captionTopTen = createCaption(1073741906);
       captionEmpty = createCaption(1073741907);
       captionNone = createCaption(1073741908);
     }
   }

// shallow copy support

   public CopyableContainer sharedNewInstance(CopyInfo info)
   { return new ComboBoxHandler(this, info);
   }

   public void sharedCopy(CopySource src, CopyInfo info)
   { ComboBoxHandler c = (ComboBoxHandler)src;
     columnIndex = c.columnIndex;
     
     captionAll = c.captionAll;
     captionCustom = c.captionCustom;
     captionTopTen = c.captionTopTen;
     captionEmpty = c.captionEmpty;
     captionNone = c.captionNone;
     
     super.sharedCopy(src, info);

     filterRecord = (AutoFilterRecord)CopyUtil.getDstCopy(c.filterRecord, info);
   }


// ListControl

   protected int getColumnIndex() { return columnIndex; }
   protected void setColumnIndex(int col) { columnIndex = col; }

   protected int getMinWidth() { return 87; }
   protected int getMaxLines() { return 20; }
   
   /**
    * Indexes 0 and 1 both give the first caption, and values start at index 4. Example: 5 values
    * give indexes 4 to 8 for values 0 to 4, 9 for captionEmpty and anything higher for
    * captionNone. Values are formatted into one shared buffer, so the next value call overwrites
    * the text returned.
    */
   protected CharBuffer getItemText(int index, boolean singleLine)
   { int specials = 3;
     switch(index)
     { case 0: // "All"
       case 1: // "All"
         return captionAll;
       case 2:
         return captionCustom;
       case 3:
         return captionTopTen;
       default:
       {
         int criteria = specials+filterRecord.getCriteriaCount();
         if (index <= criteria)
         { filterRecord.getItem(index - specials - 1).getFormattedText(textBuffer, getModel().getGroup());
           if (singleLine)
             textBuffer.removeCRLFs();
           return textBuffer;
         }
         else if (index == criteria+1) // "(Empty)"
           return captionEmpty;
         else
           return captionNone; // "(Non Empty)"
       }
     }
   }
   
   /**
    * Three plus the number of values, plus 2 when the column has empty cells; for example 5 values
    * with blanks give 10.
    */
   protected int getNumItems()
   { int specials = 3;
     int criteria = specials+filterRecord.getCriteriaCount();
     
     if (filterRecord.hasEmptyValues())
     { criteria += 2;
     }
     return criteria;
   }

   private CharBuffer createCaption(int id)
   { return new CharBuffer(SheetResources.getResources(getModel().getGroup()).getString(id));
   }


   /**
    * A selection of 0 or less is treated as 1.
    */
   protected int getSelection()
   { int selection = getModel().superGetSelection();
     if (selection <= 0)
       selection = 1;// normalize
     return selection;
   }

   /**
    * Selections 0 to 3 give -1; higher ones give the value index, for example selection 6 gives 2.
    */
   protected int getItemIndex()
   { int selection = getSelection();
     switch(selection)
     { case 0:
       case 1:
       case 2:
       case 3:
         return -1;
       default:
       { return (selection - 3 - 1);
       }
     }
   }

   /**
    * Value index i selects entry i + 4; -1 ends on selection 3.
    */
   protected void selectIndex(int itemi)
   { if (itemi == -1)
       setSelection(3, false);
     setSelection(3+itemi+1, false);
   }

   protected boolean isSelectionOne()
   { return(getSelection() == 1);
   }
   
   /**
    * Must be called before getItemText or getNumItems, since the constructor leaves the record
    * null.
    */
   protected void setItems(AutoFilterRecord rec)
   { filterRecord = rec;
   }



}
