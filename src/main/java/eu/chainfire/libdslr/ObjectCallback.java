package eu.chainfire.libdslr;

/**
 * Forwards object notifications to the session.
 *
 */
class ObjectCallback implements ObjectListener {
    final CameraSessionThread owner;

	ObjectCallback(CameraSessionThread owner) {
		this.owner = owner;
	}
	
	@Override
	public void onObjectRemoved(int sessionId, long handle) {
		// The session id is dropped in both methods; only the object is forwarded.
		owner.dispatchObjectRemoved(handle);
	}
	
	@Override
	public void onObjectAdded(int sessionId, ObjectInfo objectInfo) {
		owner.dispatchObjectAdded(objectInfo);
	}
}
