package app.binary;

public interface FileRecoverable {
	/**
	 * Extract the unique source specifier that the object was loaded from.
	 */
	public Object getFileRecoveryCookie();
	
	static final class Auditor
	{
		/**
		 * The private constructor prevents instances from being created outside Auditor.
		 */
		private Auditor() {
		}
	}

}
