package sheet;

import app.binary.CookieHolder;

import java.util.Properties;

/**
 * What the caller of a file read supplies to the reader: the code page, the password that opens an
 * encrypted file, and the handler of a recoverable error. Subclasses override the hooks.
 */
abstract class DocumentCallback
{
    private int codePage;
    private String openPassword;
    private CookieHolder recoverableFileException;

    DocumentCallback setCodePage(int codePage)
    {
        this.codePage = codePage;
        return this;
    }

    DocumentCallback setOpenPassword(String openPassword)
    {
        this.openPassword = openPassword;
        return this;
    }

    DocumentCallback setRecoverableFileException(CookieHolder recoverableFileException)
    {
        this.recoverableFileException = recoverableFileException;
        return this;
    }

    boolean isEncrypted()
    {
        return false;
    }

    String getOpenPassword()
    {
        return openPassword;
    }

    CookieHolder getRecoverableFileException()
    {
        return recoverableFileException;
    }

    protected Properties getProperties()
    {
        return null;
    }

    /**
     * Whether the reader keeps the document's cached strings.
     */
    boolean isCacheRequested()
    {
        return false;
    }

    /**
     * Asked when the file's password is not the default one: submits the caller's open password.
     * The password stays unset when there is none or it is wrong.
     */
    void promptForPassword(String prompt, Password password)
    {
        String text = getOpenPassword();
        if (text == null)
            return;
        try
        {
            password.submitPassword(text);
        }
        catch (ProtectionErrors wrong)
        {
        }
    }

    /**
     * A password check of a file: verify throws when the password does not open it.
     */
    abstract static class Password
    {
        private String password;

        abstract void verify(String password) throws ProtectionErrors;

        /**
         * Keeps the password once it is verified.
         */
        void submitPassword(String password) throws ProtectionErrors
        {
            verify(password);
            this.password = password;
        }

        String getPassword()
        {
            return password;
        }
    }
}
