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
	public void onPropertyChanged(int property, long value) {
		// The property id is dropped in both overloads; only the value is forwarded.
		owner.dispatchPropertyUpdate(value);
	}
	
	@Override
	public void onPropertyChanged(int property, ObjectInfo value) {
		owner.dispatchPropertyValue(value);
	}
}
