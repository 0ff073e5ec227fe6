/*
 * Copyable that can produce a destination copy for a borrowing client.
 */
package app.binary;

public abstract interface BorrowingCopyable
  extends Copyable
{
  public abstract CopyTarget makeDstCopyForClient(CopyTarget client, CopyInfo info);
  
  public abstract CopyTarget getBorrowingClient();
}
