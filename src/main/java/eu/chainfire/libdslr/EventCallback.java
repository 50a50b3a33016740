package eu.chainfire.libdslr;

/**
 * Forwards failure notifications to the session.
 *
 */
class EventCallback implements FailureListener {
    final CameraSessionThread owner;

	EventCallback(CameraSessionThread owner) {
		this.owner = owner;
	}
	
	@Override
	public void onFailure(int code) {
		// The failure code is ignored; every failure triggers the same device-info dispatch.
		owner.dispatchDeviceInfo();
	}

}
