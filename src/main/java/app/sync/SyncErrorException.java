/*
 * Unchecked exception that carries a numeric sync error code.
 */
package app.sync;

public final class SyncErrorException extends RuntimeException {

	/**
	 * Starts as -1 (0xFFFFFFFF), then the constructor overwrites it.
	 */
	public int errorCode = 0xFFFFFFFF;

	public SyncErrorException(int errorCode) {
		super();
		this.errorCode = errorCode;
	}

}
