package eu.chainfire.libdslr;

/**
 * Handles a new file on the camera: depending on the save target it is
 * stored on the device, and unless the target is the camera only it is
 * also given its thumbnail file.
 *
 */
class NewFileCallback implements FileListener {
    final CameraSessionThread owner;
	private final CameraSessionThread session;

	NewFileCallback(CameraSessionThread owner, CameraSessionThread session) {
		this.owner = owner;
		this.session = session;
	}
	
	@Override
	public void onFileEvent(long objectId, long fileSize, String filename) {
		PtpDeviceDetector.log("[STORAGE] Request store: " + filename);
		// BOTH_JPEG stores only names ending in .JPG, in any case. Files with other extensions
		// take the else branch.
		if ((owner.connectionMode == ConnectionMode.DEVICE) || (owner.connectionMode == ConnectionMode.BOTH) || ((owner.connectionMode == ConnectionMode.BOTH_JPEG) && filename.toUpperCase().endsWith(".JPG"))) {
			// closing stays true for the whole store and is cleared in finally, even if
			// storeObject or sendOperation throws.
			owner.closing = true;
			try {
				owner.mediaCache.storeObject(session, objectId, fileSize, owner.device.getDeviceInfo().model, filename);
				owner.connection.sendCommand(37143, objectId);
			} finally {
				owner.closing = false;
			}
			owner.requestFrame(true);
		} else {
			owner.connection.sendCommand(37144, objectId);
		}
		// The thumbnail is separate from storing: it is fetched for every target except CAMERA, including
		// files that were not stored.
		if (owner.connectionMode != ConnectionMode.CAMERA) owner.mediaCache.ensureThumbnail(session, null, objectId, fileSize, owner.device.getDeviceInfo().model, filename);
	}
	
}
