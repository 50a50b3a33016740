package eu.chainfire.libdslr;

/**
 * Stores the reported focusing state on the session and dispatches it.
 *
 */
class FocusingCallback implements ChangeListener {
    final CameraSessionThread owner;

	FocusingCallback(CameraSessionThread owner) {
		this.owner = owner;
	}
	
	@Override
	public void onValueChanged(int sessionId, boolean state) {
		// Stored before dispatching, so liveViewWanted already holds the new value. The session
		// id is ignored.
		owner.liveViewWanted = state;
		owner.dispatchFlag(state);
	}
}
