package sheet;

/**
 * What a file read found: the file's format and the protection it was saved with.
 */
public class ReadResult
{
    final Book book;
    private final DocumentFormat format;
    private final short encryption;
    private final String openPassword;

    ReadResult(Book book, DocumentFormat format)
    {
        this.book = book;
        this.format = format;
        // The reader leaves the file's encryption and open password in the book's file sharing.
        encryption = book.fileSharing.encryptionType;
        openPassword = book.fileSharing.password;
    }

    /**
     * The file type code of the format read, as the save options take it.
     */
    public short getFileType()
    {
        return format.getExecutableCode();
    }

    /**
     * The reader keeps no code page of its own, so saving uses the default one.
     */
    int getCodePage()
    {
        return 0;
    }

    short getEncryption()
    {
        return encryption;
    }

    String getOpenPasswordForView()
    {
        return openPassword;
    }

    /**
     * The file keeps only a hash of its modify password, so none is known.
     */
    String getModifyPasswordForView()
    {
        return null;
    }

    EncryptionType getDocumentEncryptionForView()
    {
        return EncryptionType.fromCode(encryption);
    }
}
