package eu.chainfire.libdslr;

/**
 * Stores the reported state on the session and dispatches it.
 *
 */
class PropertyCallback implements ChangeListener {
    final CameraSessionThread owner;

	PropertyCallback(CameraSessionThread owner) {
		this.owner = owner;
	}
	
	@Override
	public void onValueChanged(int property, boolean state) {
		// Stored before dispatching, so liveViewWanted already holds the new value. The property
		// id is ignored.
		owner.liveViewWanted = state;
		owner.dispatchFlag(state);
	}
}
