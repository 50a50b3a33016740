/*
 * Obtains the StorageDatabase instance for the manager's context and stores it in the manager's
 * database field.
 */
package eu.chainfire.libdslr;

class DatabaseOpenRunnable implements Runnable {
	final MediaCacheManager manager;

	DatabaseOpenRunnable(final MediaCacheManager manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		manager.database = StorageDatabase.getInstance(manager.context);
	}
}
