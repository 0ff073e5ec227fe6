/*
 * Holds workbook-level settings: code page, design and view protection options, the auto-execute
 * flag and the cache use mode. They are exposed through an inner API object that implements
 * Workbook2. Each API getter and setter takes the group lock, delegates to the owning settings and
 * then releases the lock, while the two protection option accessors return the objects directly.
 * fromAPI recovers the settings by casting a Workbook2 back to API.
 */
package sheet;

import app.binary.LockGroup;

public class WorkbookSettings {

  private final LockGroup lock;
  private final API api = new API();

  private Workbook2.DesignProtectionOptions designProtection = new Workbook2.DesignProtectionOptions();
  private Workbook2.ViewProtectionOptions viewProtection = new Workbook2.ViewProtectionOptions();

  private int codePage;
  private boolean autoExecute = true;
  private UseMode cacheUse = UseMode.USE_AUTO;

  /**
   * Takes the lock group from the read book and the code page from the read result. Design
   * protection is built from the given passwords and the encryption type decoded from the result's
   * code, and view protection from the result's view fields.
   */
  WorkbookSettings(ReadResult readResult, String openPassword, String modifyPassword) {
    this.lock = readResult.book.getGroup();

    this.codePage = readResult.getCodePage();

    short type = readResult.getEncryption();
    EncryptionType docType = EncryptionType.fromCode(type);
    designProtection.init(openPassword, modifyPassword, docType);

    viewProtection.init(readResult.getOpenPasswordForView(), readResult.getModifyPasswordForView(),
            readResult.getDocumentEncryptionForView());

    this.autoExecute = true;

  }

  /**
   * The given lock is held while every field is copied from the source; the protection options are
   * filled through copy() into this object's own instances.
   */
  WorkbookSettings(LockGroup lock, WorkbookSettings settings) {
    lock.getLock();

    this.lock = lock;
    this.codePage = settings.codePage;
    this.designProtection.copy(settings.designProtection);
    this.viewProtection.copy(settings.viewProtection);

    this.autoExecute = settings.autoExecute;
    this.cacheUse = settings.cacheUse;

    lock.releaseLock();
  }

  int getCodePage2() {
    return codePage;
  }

  void setCodePage2(int codePage) {
    this.codePage = codePage;
  }

  Workbook2.DesignProtectionOptions getDesignProtection() {
    return designProtection;
  }

  Workbook2.ViewProtectionOptions getViewProtection() {
    return viewProtection;
  }

  boolean isAutoExecute2() {
    return autoExecute;
  }

  void setAutoExecute2(boolean autoExec) {
    autoExecute = autoExec;
  }

  public UseMode getDocumentCacheUse() {
    return cacheUse;
  }

  public void setDocumentCacheUse(UseMode newUseCache) {
    cacheUse = newUseCache;
  }

  Workbook2 getApi() {
    return api;
  }

  /**
   * Returns null for null; any Workbook2 that is not this API class makes the cast throw
   * ClassCastException.
   */
  public static WorkbookSettings fromAPI(Workbook2 settings) {
    return settings != null ? ((API)settings).getOwner() : null;
  }

  /**
   * Each instance is bound to its enclosing settings, and the api field holds the only one, so
   * getApi returns the same object each time.
   */
  class API implements Workbook2 {

    private final WorkbookSettings owner;

    WorkbookSettings getOwner() {
      return owner;
    }

    API() {
      owner = WorkbookSettings.this;
    }

    @Override
    public void getLock() {
      owner.lock.getLock();
    }

    @Override
    public void releaseLock() {
      owner.lock.releaseLock();
    }

    @Override
    public int getCodePage() {
      // The value is read while the lock is held and returned after it is released, so the caller
      // does not keep the lock.
      getLock();
      int retval = owner.getCodePage2();
      releaseLock();

      return retval;
    }

    @Override
    public void setCodePage(int codePage) {
      getLock();
      owner.setCodePage2(codePage);
      releaseLock();
    }

    @Override
    public String getOpenPassword() {
      getLock();
      String retval = owner.getDesignProtection().getOpenPassword();
      releaseLock();

      return retval;
    }

    @Override
    public void setOpenPassword(String openPassword) {
      getLock();
      owner.getDesignProtection().setOpenPassword(openPassword);
      releaseLock();
    }

    @Override
    public boolean isOpenPassword(String passwordHash) {
      getLock();
      boolean retval = owner.getDesignProtection().isOpenPassword(passwordHash);
      releaseLock();

      return retval;
    }

    @Override
    public String getModifyPassword() {
      getLock();
      String retval = owner.getDesignProtection().getModifyPassword();
      releaseLock();

      return retval;
    }

    @Override
    public void setModifyPassword(String modifyPassword) {
      getLock();
      owner.getDesignProtection().setModifyPassword(modifyPassword);
      releaseLock();
    }

    @Override
    public boolean isModifyPassword(String passwordHash) {
      getLock();
      boolean retval = owner.getDesignProtection().isModifyPassword(passwordHash);
      releaseLock();

      return retval;
    }

    @Override
    public EncryptionType getDocumentEncryption() {
      getLock();
      EncryptionType retval = owner.getDesignProtection().getDocumentEncryption();
      releaseLock();

      return retval;
    }

    @Override
    public void setDocumentEncryption(EncryptionType documentEncryption) {
      getLock();
      owner.getDesignProtection().setDocumentEncryption(documentEncryption);
      releaseLock();
    }

    @Override
    public boolean isAutoExecute() {
      getLock();
      boolean retval = owner.isAutoExecute2();
      releaseLock();

      return retval;
    }

    @Override
    public void setAutoExecute(boolean autoExecute) {
      getLock();
      owner.setAutoExecute2(autoExecute);
      releaseLock();
    }

    @Override
    public UseMode getDocumentCacheUse() {
      getLock();
      UseMode retval = owner.getDocumentCacheUse();
      releaseLock();
      return retval;
    }

    @Override
    public void setDocumentCacheUse(UseMode newUseCache) {
      getLock();
      owner.setDocumentCacheUse(newUseCache);
      releaseLock();
    }

    /**
     * These return the owner's option objects directly without taking the lock, so callers that
     * change them change the settings themselves.
     */
    @Override
    public DesignProtectionOptions getDesignProtectionOptions() {
      return owner.designProtection;
    }

    @Override
    public ViewProtectionOptions getViewProtectionOptions() {
      return owner.viewProtection;
    }
  }

}
