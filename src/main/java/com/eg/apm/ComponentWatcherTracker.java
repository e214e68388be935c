package com.eg.apm;

/**
 * The single watcher that keeps the component repository in step with the GUID file: a daemon
 * thread reloading it with APMUtils.readOffloadGuidDetails once a minute.
 */
public final class ComponentWatcherTracker {

	private static final long RELOAD_INTERVAL = 60 * 1000L;
	private static Thread watcher;

	private ComponentWatcherTracker() {
	}

	/**
	 * Tells whether there was no watcher, and starts one then when start is true.
	 */
	public static synchronized boolean isWatcherNull(boolean start) {
		boolean wasNull = watcher == null;
		if (wasNull && start) {
			watcher = new Thread(new Runnable() {
				public void run() {
					while (true) {
						try {
							APMUtils.readOffloadGuidDetails();
						} catch (Exception e) {
							APMUtils.btmLogger.warn("[ComponentWatcherTracker] Unable to reload the GUID file {}", e);
						}
						APMUtils.sleep(RELOAD_INTERVAL);
					}
				}
			}, "APM Component Watcher");
			watcher.setDaemon(true);
			watcher.start();
		}
		return wasNull;
	}
}
