package sheet;

import app.binary.CookieHolder;
import java.util.Properties;

public class FileWriteOptions implements ObjectMarker
{
    private int codePageNumber;
    private String openPassword;
    private Properties properties;
    private boolean encrypted;
    private CookieHolder exceptionHandler;

    public FileWriteOptions(){

        this(0);
    }//constr.

    public FileWriteOptions(int codePageNumber){
        this.codePageNumber=codePageNumber;
    }//constr

    /**
     * The password that opens an encrypted file; the read is refused when it is wrong.
     */
    public void setOpenPassword(String openPassword){
        this.openPassword=openPassword;
    }//setOpenPassword

    DocumentCallback buildOptions()
    {
        // The callback reads encrypted and properties when it is called, not when it is
        // built. Code page, open password and handler are passed at build time.
        return new DocumentCallback()
            {
                boolean isEncrypted(){
                    return encrypted;
                }//encrypted

                protected Properties getProperties(){
                    return properties;
                }//getProperties
            }.setCodePage(codePageNumber).setOpenPassword(openPassword).setRecoverableFileException(exceptionHandler);
    }//buildOptions

}//FileWriteOptions
