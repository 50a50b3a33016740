/*
 * Result task that returns the value of binder.mediaCache.resolveFilename for the session and
 * object info, computed on the queue thread.
 */
package eu.chainfire.libdslr;

/**
 * Result task that hands the stored object info to binder.mediaCache.resolveFilename.
 */
class ReadObjectTask extends BinderResultTask {
    final CameraBinder binder;
	private final ObjectInfo objectInfo;

	ReadObjectTask(CameraBinder owner, CameraBinder binder, CameraSessionThread state, ObjectInfo objectInfo) {
		super(owner, state);
        this.binder = binder;
		this.objectInfo = objectInfo;
	}
	
	@Override
	public Object compute(CameraSessionThread state) {
		// The result reaches waiters through BinderResultTask.run, which stores it and then
		// notifies.
		return binder.mediaCache.resolveFilename(state, objectInfo);
	}
}
