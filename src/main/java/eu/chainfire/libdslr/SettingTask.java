package eu.chainfire.libdslr;

/**
 * Queued task that applies a change to the session state
 *
 */
abstract class SettingTask implements Runnable {
    final CameraBinder owner;
	CameraSessionThread state;

	public SettingTask(CameraBinder owner, CameraSessionThread state) {
		this.owner = owner;
		
		this.state = state;
	}
	
	/** Applies the change to the given session */
	public abstract void apply(CameraSessionThread state);
	
	/** Run by the queue thread */
	@Override
	public void run() {
		try{
			apply(state);
		} catch (NullPointerException e){
			e.printStackTrace();
		}
	}
}
