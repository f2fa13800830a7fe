package app.sync;

/**
 * Plain mutable holder that pairs one EventRecord with account data, a count and a flag; it has no
 * behaviour.
 */
public final class SyncEventItem {
	public int count;
	public String accountName;
	public String authCode;
	public EventRecord event;
	public boolean enabled;
}
