package app.sync;

public final class SyncStatusCode {
	public String comment;
	public int version;
	public int code;	
	public String text;

	/**
	 * The byte parameter only gives this constructor a distinct signature. Without a server
	 * version, version is -1.
	 */
	private SyncStatusCode(int code, String text, String serverVersion, byte unused) {
		this.version = -1;
		this.code = code;
		this.text = text;		
		this.version = serverVersion == null ? -1 : parseO3sisVersion(serverVersion);				
		
	}

	public SyncStatusCode(int code, String text) {
		this(code, text, null, (byte) 0);
	}

	public SyncStatusCode(int code, String text, String serverVersion) {
		this(code, text, serverVersion, (byte) 0);
	}

	private static int parseO3sisVersion(String serverVersion) {
		if (serverVersion == null)
			return -1;
		// For example, "X-O3SIS-12" gives 12. Any non-integer text after the marker, or a missing
		// marker, gives -1.
		int id = serverVersion.indexOf("X-O3SIS-");
		if (id != -1) {
			String versionString = serverVersion.substring(id + "X-O3SIS-"
					.length(), serverVersion.length());
			try {
				return Integer.parseInt(versionString);
			} catch (Exception e) {
				return -1;	
			}
		}
		return -1;
	}

	/**
	 * Leaves version at 0, not -1.
	 */
	public SyncStatusCode() {
	}
		
}
