/*
 * Looks up object info on the session's device for each handle and returns the infos as the task
 * result.
 */
package eu.chainfire.libdslr;

class GetObjectInfosTask extends BinderResultTask {
    final CameraBinder binder;
	private final long[] objectHandles;

	GetObjectInfosTask(CameraBinder owner, CameraBinder binder, CameraSessionThread state, long[] objectHandles) {
		super(owner, state);
        this.binder = binder;
		this.objectHandles = objectHandles;
	}
	
	@Override
	public Object compute(CameraSessionThread state) {
		// The result has the same length and order as the handles, so an empty handle array gives
		// an empty result.
		ObjectInfo[] objectInfos = new ObjectInfo[objectHandles.length];
		for (int i = 0; i < objectHandles.length; i++) objectInfos[i] = state.device.getObjectInfo(objectHandles[i]);
		return objectInfos;
	}
}
