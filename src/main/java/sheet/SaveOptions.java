/*
 * Collects save settings (file format, code page, passwords and encryption code) and turns them
 * into a format lookup, a settings session for a save request, and view options. The constructors
 * chain down to the five-argument one, so the no-argument form means format 18, code page 0, no
 * passwords and encryption code 0.
 */
package sheet;

import app.binary.LocalizedException;

public class SaveOptions implements ObjectMarker
{
    short   fileFormat;
    int     codePage;
    String  openPassword;
    String  modifyPassword;
    boolean stripParameters;
    short   encryptionCode;
    boolean failIfNoExcelTemplate;

	private boolean supportLibrary = false;

    public SaveOptions()
    {
        this((short)18);
    }

    public SaveOptions(short fileFormat)
    {
        this(fileFormat,0);
    }

    public SaveOptions(short fileFormat,int codePage)
    {
        this(fileFormat,codePage,null,null,(short)0);
    }

    public SaveOptions(short fileFormat,int codePage,String openPassword,String modifyPassword,short encryptionCode)
    {
        this.fileFormat     = fileFormat;
        this.codePage       = codePage;
        this.openPassword   = openPassword;
        this.modifyPassword = modifyPassword;
        this.encryptionCode = encryptionCode;
    }

    /**
     * Returns this so calls can be chained after construction.
     */
    public final SaveOptions setCodePage(int codePage) {
        this.codePage = codePage;
        return this;
    }
	
    BookViewOptions createOptions()
    {
        // The anonymous class reads the outer fields when asked, so later changes show through
        // rather than values copied here.
        return new BookViewOptions()
        {
            public boolean isStripParameters()
            {
                return stripParameters;
            }
            public boolean isFailIfNoExcelTemplate()
            {
                return failIfNoExcelTemplate;
            }
        };
    }

    /**
     * Turns null and empty into null and rejects anything over 15 characters; for example, "abc"
     * comes back unchanged and "" becomes null.
     */
    private static String checkPassword(String x) throws LocalizedException
    {
        if(x != null && x.length() > 15)
        {
            throw new LocalizedException((short)64);
        }
        return x != null && x.length() != 0 ? x : null;
    }

    WorkbookSettings createSession(SaveRequest saveRequest) throws LocalizedException
    {
        WorkbookSettings
                session =WorkbookSettings.fromAPI(saveRequest.getDocumentSaveOptions());
        session.setCodePage2(codePage);
        EncryptionType enc  =EncryptionType.fromCode(encryptionCode);
        // The same encryption goes to both design and view protection, while the passwords below
        // are set only on design protection.
        session.getDesignProtection().setDocumentEncryption(enc);
        session.getViewProtection().setDocumentEncryption(enc);
        session.getDesignProtection().setModifyPassword(checkPassword(modifyPassword));
        session.getDesignProtection().setOpenPassword(checkPassword(openPassword));
        return session;
    }
    
    DocumentFormat getFormat() throws LocalizedException
    {
        // An unknown format code throws rather than returning null.
        DocumentFormat fmt  = DocumentFormat.findByExecutableCode(fileFormat);
        if(fmt == null)
            throw new LocalizedException((short)45);
        return fmt;
    }
    
}
