package app.sync;

import java.util.TimerTask;

/**
 * This class implements a TimerTask that will stop the service after a delay.
 */
final class DelayedServiceStop extends TimerTask
{
	private BackgroundSyncService service;
	private String lockTag;
	
	
	DelayedServiceStop( BackgroundSyncService service,String lockTag )
	{
		super();
		this.service = service;
		this.lockTag = lockTag;
	}
	
	/**
	 * The wake lock is released before a possible new sync starts, and the service stops only
	 * after that.
	 */
	public final void run()
	{
		service.wakeLock.release();
		service.startSyncIfAllowed(lockTag);
		service.stopSelf(); 
	}
	
}
