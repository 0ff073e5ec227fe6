/*
 * Error built from a LocalizedException.EType; the no-argument form uses eGeneric, which refers to
 * ErrorResources loaded by name during class initialisation, failing with NoClassDefFoundError if
 * absent.
 */
package app.binary;

public class ResourceException extends ErrorBase {
   public static final LocalizedException.EType eGeneric;
   static Class errorResourcesClass;

   public ResourceException() {
      this(eGeneric);
   }

   public ResourceException(LocalizedException.EType errorType) {
      super(errorType);
   }

   static Class loadClass(String fqName) {
      try {
         return Class.forName(fqName);
      } catch (ClassNotFoundException ex) {
         throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(ex);
      }
   }

   static {
      eGeneric = new LocalizedException.EType(errorResourcesClass == null ? (errorResourcesClass = loadClass("app.binary.ErrorResources")) : errorResourcesClass, 1073741891, (short)57);
   }
}
