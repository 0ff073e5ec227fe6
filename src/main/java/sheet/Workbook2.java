/*
 * Declares workbook-level settings: a lock pair, the code page, open and modify passwords,
 * document encryption, auto-execute and cache use. Passwords and encryption are also grouped in
 * ProtectionOptions. Its design and view subclasses add no fields, so both share its validation,
 * comparison and copying.
 */
package sheet;

import app.binary.StringUtil;

public interface Workbook2 {

    void getLock();

    void releaseLock();

    int getCodePage();
    void setCodePage(int codePage);

    class ProtectionOptions {
        private String openPassword;
        private String modifyPassword;
        /**
         * Starts as AUTO, while both passwords start as null.
         */
        private EncryptionType encryption = EncryptionType.AUTO;

        public String getOpenPassword() {
            return openPassword;
        }
        /**
         * Null matches only when no password is stored; otherwise the text must be equal.
         */
        public boolean isOpenPassword(String password) {
            return password != null
                    ? password.equals(getOpenPassword())
                    : getOpenPassword() == null;
        }
        public void setOpenPassword(String password) {
            // A password must be null, which clears it, or 1 to 15 characters long; "" or a
            // 16-character string throws IllegalArgumentException.
            if (password != null && (password.length() < 1 || password.length() > 15)) {
                throw new IllegalArgumentException();
            }
            openPassword = password;
        }

        public String getModifyPassword() {
            return modifyPassword;
        }
        public boolean isModifyPassword(String password) {
            return password != null
                    ? password.equals(getModifyPassword())
                    : getModifyPassword() == null;
        }
        public void setModifyPassword(String password) {
            if (password != null && (password.length() < 1 || password.length() > 15)) {
                throw new IllegalArgumentException();
            }
            modifyPassword = password;
        }

        public EncryptionType getDocumentEncryption() {
            return encryption;
        }
        public void setDocumentEncryption(EncryptionType encryption) {
            this.encryption = encryption;
        }

        /**
         * Takes the fields straight from the other object, so no length check runs.
         */
        public void copy(ProtectionOptions options) {
            openPassword = options.openPassword;
            modifyPassword = options.modifyPassword;
            encryption = options.encryption;
        }
        /**
         * Assigns directly, bypassing the length check in the setters.
         */
        public void init(String openPassword, String modifyPassword, EncryptionType encryption) {
            this.openPassword = openPassword;
            this.modifyPassword = modifyPassword;
            this.encryption = encryption;
        }

        /**
         * Compares both passwords and the encryption type, and the encryption is compared with ==.
         */
        public boolean equals(Object obj) {
            ProtectionOptions options = (ProtectionOptions)obj;
            return StringUtil.equals(openPassword, options.openPassword)
                    && StringUtil.equals(modifyPassword, options.modifyPassword)
                    && encryption == options.encryption;
        }
    }

    class DesignProtectionOptions extends ProtectionOptions {
        // no extra attributes
    }

    class ViewProtectionOptions extends ProtectionOptions {
        // no extra attributes
    }

    /**
     * Return the design and view groups separately, each a ProtectionOptions subclass.
     */
    DesignProtectionOptions getDesignProtectionOptions();
    ViewProtectionOptions getViewProtectionOptions();

    String getOpenPassword();
    void setOpenPassword(String password);
    boolean isOpenPassword(String password);
    String getModifyPassword();
    void setModifyPassword(String password);
    boolean isModifyPassword(String password);
    EncryptionType getDocumentEncryption();
    void setDocumentEncryption(EncryptionType encryption);
    boolean isAutoExecute();
    void setAutoExecute(boolean set);
    UseMode getDocumentCacheUse();
    void setDocumentCacheUse(UseMode documentCacheUse);

}
