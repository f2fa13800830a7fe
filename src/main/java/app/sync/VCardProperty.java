package app.sync;

public final class VCardProperty {
	public String label;
	public int group;
	public int code;	
	public String text;

	/**
	 * The byte parameter only gives this constructor a distinct signature. Without a group,
	 * group is -1.
	 */
	private VCardProperty(int code, String text, String group, byte unused) {
		this.group = -1;
		this.code = code;
		this.text = text;		
		this.group = group == null ? -1 : parseGroup(group);				
		
	}

	public VCardProperty(int code, String text) {
		this(code, text, null, (byte) 0);
	}

	public VCardProperty(int code, String text, String group) {
		this(code, text, group, (byte) 0);
	}

	private static int parseGroup(String group) {
		if (group == null)
			return -1;
		// For example, "X-O3SIS-12" gives 12. Any non-integer text after the marker, or a missing
		// marker, gives -1.
		int id = group.indexOf("X-O3SIS-");
		if (id != -1) {
			String number = group.substring(id + "X-O3SIS-"
					.length(), group.length());
			try {
				return Integer.parseInt(number);
			} catch (Exception e) {
				return -1;	
			}
		}
		return -1;
	}

	/**
	 * Leaves group at 0, not -1.
	 */
	public VCardProperty() {
	}
		
}
