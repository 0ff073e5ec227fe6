/*
 * Declares two localized error types, for invalid sheet names and invalid code names, which share
 * one resources class loaded by name.
 */
package sheet;

import app.binary.ErrorBase;
import app.binary.LocalizedException;

/**
 * Worksheet related exception types.
 */
public class SheetErrorTypes extends ErrorBase
{
   public static final LocalizedException.EType eInvalidSheetName =
         new LocalizedException.EType(SheetErrorTypes.resourcesClass == null ?
            SheetErrorTypes.resourcesClass = SheetErrorTypes.classForName( "sheet.SheetResources" ) :
            SheetErrorTypes.resourcesClass, 0x40000023 ),
         eInvalidCodeName =
         new LocalizedException.EType(SheetErrorTypes.resourcesClass == null ?
            SheetErrorTypes.resourcesClass = SheetErrorTypes.classForName( "sheet.SheetResources" ) :
            SheetErrorTypes.resourcesClass, 0x40000024 );


   public SheetErrorTypes( LocalizedException.EType errorType )
   {
      super( errorType );
   }


   static Class classForName( String name )
   {
      try
      {
         return Class.forName( name );
      }
      catch ( ClassNotFoundException e )
      {
         // Rethrows as an unchecked error that keeps the cause, so the method can run inside
         // static field initializers.
         throw (NoClassDefFoundError)new NoClassDefFoundError().initCause( e );
      }
   }


   /**
    * Must stay without an initializer: static fields initialize in text order, and an initializer
    * here would overwrite the value cached above.
    */
   static Class resourcesClass;
}
