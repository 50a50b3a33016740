/*
 * Gets the session's file URL for an id on the session thread. CameraBinder.getFileUrl blocks
 * until it returns.
 */
package eu.chainfire.libdslr;

class ReadStringTask extends BinderResultTask {
	final CameraBinder owner;
	private final long id;
	ReadStringTask(CameraBinder owner, CameraSessionThread state, long id) {
		super(owner, state);
		this.owner = owner;
		this.id = id;
	}
	public Object compute(CameraSessionThread state) {
		return state.getFileUrl(id);
	}
}
