package eu.chainfire.libdslr;

/**
 * Forwards failure notifications to the session.
 *
 */
class FailureCallback implements FailureListener {
    final CameraSessionThread owner;

	FailureCallback(CameraSessionThread owner) {
		this.owner = owner;
	}
	
	@Override
	public void onFailure(int sessionId) {
		// The session id is ignored; every failure triggers the same device-info dispatch.
		owner.dispatchDeviceInfo();
	}

}
