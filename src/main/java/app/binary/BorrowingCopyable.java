package app.binary;

public abstract interface BorrowingCopyable
  extends Copyable
{
  public abstract CopyTarget makeDstCopyForClient(CopyTarget paramCopyTarget, AI paramCopyInfo);
  
  public abstract CopyTarget getBorrowingClient();
}
