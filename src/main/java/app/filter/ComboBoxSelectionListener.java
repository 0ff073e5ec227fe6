/*
 * Turns a choice in an autofilter column's drop-down into a change on the owning AutoFilterRecord.
 * Selection 1 clears the filter, 2 and 3 fire a UI event for the top-ten and custom contexts, and
 * higher selections set the first criterion from the chosen value or from one of the two trailing
 * entries. Errors from the record are shown on the view, and undoable edits are cleared after
 * every selection.
 */
package app.filter;

import app.binary.CharBuffer;
import app.binary.LocalizedException;

import app.drawing.ContainerShape;

import sheet.ComboBoxControl;
import sheet.ComboPopupControl;
import sheet.SheetEvent;

public class ComboBoxSelectionListener extends ComboPopupControl
{
   private final AutoFilterRecord filterItem;// parent
   
   public ComboBoxSelectionListener(AutoFilterRecord item, ComboBoxControl.View v)
   { super(v);
     filterItem = item;
   }
   
   private ComboBoxHandler getHandler()
   { return filterItem.getFilter();
   }
   
   /**
    * The drop-down opens only while the record allows editing.
    */
   protected boolean isPopupAllowed()
   { return filterItem.canEdit();
   }
   
   public void onSelection()
   { super.onSelection();
     ComboBoxControl.View v = getView();
     try
     { int state = v.getComboBoxModel().getSelection();
       switch (state)
       { case 1: // "All"
         { filterItem.resetFilter();
           break;
         }
         case 2: // "Top Ten"
         { if (filterItem.hasNumber())
           { ContainerShape.Adapter adapter = v.m_fcv.getAdapter();
             if (adapter.wantsUIEvents())
             { int mousex = adapter.getMouseX();
               int mousey = adapter.getMouseY();
               SheetEvent e;
               e = new SheetEvent(
                  v.m_fcv.getController(),
                  SheetEvent.eActionLBtnDown,
                  SheetEvent.eContextAutoFilterTopTen,
                  mousex, mousey, v.getViewRect());
               // Both events carry the record's row count in m_iIndex.
               e.m_iIndex = filterItem.countRows();
               adapter.fireUIEvent(e);
             }
           }
           else
           { v.getComboBoxModel().setSelection(1, false);
           }
           break;
         }
         case 3: // "Custom"
         { ContainerShape.Adapter adapter = v.m_fcv.getAdapter();
           if (adapter.wantsUIEvents())
           { int mousex = adapter.getMouseX();
             int mousey = adapter.getMouseY();
             SheetEvent e;
             e = new SheetEvent(
                v.m_fcv.getController(),
                SheetEvent.eActionLBtnDown,
                SheetEvent.eContextAutoFilterCustom,
                mousex, mousey, v.getViewRect());
             e.m_iIndex = filterItem.countRows();
             adapter.fireUIEvent(e);
           }
           break;
         }
         default: // list item
         { int itemc = getHandler().getNumItems();
           if (filterItem.hasEmptyValues())
             itemc-=2;
           if (state <= itemc)
           { CharBuffer itemText = getHandler().getItemText(
               /*itemIndex*/filterItem.getShapeModel().getSelection(),
               false /*singleLine*/);
             // When the value contains a wildcard, existing tildes are doubled first, then each *
             // and ? gets a tilde, so the value is matched literally; for example a*b~ becomes
             // a*b~~ and then a~*b~~.
             if (itemText.findChar(0, '*') > -1 ||
                 itemText.findChar(0, '?') > -1)
             { escapeChar(itemText, '~'); // escape previous escapes
             }
             escapeChar(itemText, '*');
             escapeChar(itemText, '?');
             filterItem.setCriteria1((short)2,
               itemText.toString());
           }
           else
           { if (state == itemc+1) 
             { filterItem.setCriteria1((short)2,
                 null);
             }
             else 
               filterItem.setCriteria1((short)5,
                 null);
           } 
         }
       }
     }
     catch(LocalizedException lz)
     { v.showError(lz);
     }
     // Runs even when an error was shown.
     v.getController().clearUndoableEdits();
   }
   
   /**
    * i moves past the inserted tilde and the found character, so the search resumes after them;
    * for example ?? becomes ~?? and then ~?~?, after which the search from position 4 finds
    * nothing.
    */
   private static void escapeChar(CharBuffer s, char ch)
   { int i = -1;
     int j;
     while ((j = s.findChar(i+1, ch)) > -1)
     { s.insert('~', j);
       i = j + 1;
     }
   }
}
