package resource;

/**
 * A writer or reader that works inside a compound storage.
 */
public interface StorageOwner
{
  StorageFile getRootStorage();

} // StorageOwner
