/*
 * Sets the media cache's active directory when run, then refreshes the session; null, cache or
 * current directories are ignored by the setter but still refresh.
 */
package eu.chainfire.libdslr;

class ValueRunnable implements Runnable {
	final CameraSessionThread session;
	private final StorageVolume dir;

	ValueRunnable(final CameraSessionThread session, final StorageVolume dir) {
		this.session = session;
		this.dir = dir;
	}

	@Override
	public void run() {
		session.mediaCache.setActiveDirectory(dir);
		session.refresh(false);
	}
}
