/*
 * Wraps a pivot change in a book-level edit that is undone unless validation succeeds. Callers
 * create the guard, make their change, call validateWith or validateDefault, and call finish in a
 * finally block. finish undoes the edit if no validation completed and then disposes of it.
 */
package pivot;

import sheet.BookEdit;
import sheet.Book;
import sheet.BookView2;

import app.binary.EncryptionException;
import app.binary.LocalizedException;

public class PivotUndoGuard {
   private final Validator validator;
   private final BookEdit pivotEdit;
   /**
    * Set only after a validator returns normally or when none is given; a throw leaves it false.
    */
   private boolean globalEdit;

   protected static PivotUndoGuard create(Validator validator, Book book) {
      return new PivotUndoGuard(validator, BookEdit.getGlobalEdit(book));
   }

   protected static PivotUndoGuard create(Validator validator, BookView2 view) {
      return new PivotUndoGuard(validator, BookEdit.getGlobalEdit(view, ""));
   }

   private PivotUndoGuard(Validator validator, BookEdit pivotEdit) {
      this.validator = validator;
      this.pivotEdit = pivotEdit;
   }

   protected void validateWith(Validator validator) throws EncryptionException, PivotErrors, LocalizedException {
      if(validator != null) {
         validator.validate();
      }

      this.globalEdit = true;
   }

   protected void validateDefault() throws EncryptionException, PivotErrors, LocalizedException {
      this.validateWith(this.validator);
   }

   // Undoes the edit unless validation completed, then releases it.
   protected void finish() {
      if(this.pivotEdit != null) {
         if(!this.globalEdit) {
            this.pivotEdit.undo();
         }

         this.pivotEdit.die();
      }

   }

   public interface Validator {
      void validate() throws EncryptionException, PivotErrors, LocalizedException;
   }
}
