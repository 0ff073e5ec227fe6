package app.binary;

public abstract interface BorrowingCopyable
  extends Copyable
{
  public abstract CopyTarget makeDstCopyForClient(CopyTarget paramCopyTarget, CopyInfo paramCopyInfo);
  
  public abstract CopyTarget getBorrowingClient();
}
