/*
 * Runs the subclass's task from the constructor; result always reports true.
 */
package app.binary;

public abstract class StartupTask {
   protected abstract void run();

   public final boolean result() {
      return true;
   }

   public StartupTask() {
      this.run();
   }
}
