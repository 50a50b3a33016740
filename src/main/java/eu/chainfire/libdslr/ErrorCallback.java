package eu.chainfire.libdslr;

/**
 * Forwards property notifications to the session.
 *
 */
class ErrorCallback implements PropertyListener {
    final CameraSessionThread owner;

	ErrorCallback(CameraSessionThread owner) {
		this.owner = owner;
	}
	
	@Override
	public void onObjectRemoved(int property, long value) {
		// The property id is dropped in both overloads; only the value is forwarded.
		owner.dispatchObjectRemoved(value);
	}
	
	@Override
	public void onObjectAdded(int property, ObjectInfo value) {
		owner.dispatchObjectAdded(value);
	}
}
