package eu.chainfire.dslrcontroller;

import android.content.Context;
import android.os.Handler;

public class BracketShootController {
	eu.chainfire.libdslr.PtpServiceConnection camera = null;

	/**
	 * Creates a new instance of this class
	 */
	public BracketShootController(eu.chainfire.libdslr.PtpServiceConnection camera) {
		super();
		this.camera = camera;
	}
	
	/**
	 * Starts a capture through a new FocusBracketCapture
	 * 
	 * @return the result of FocusBracketCapture.startBracketing
	 */
	public boolean shoot(int waitTimeMs, Handler handler, Context context, boolean captureTriggerMode, int focusSteps, int maxSteps, int captureCount, int toneStep, int maxToneSteps, int toneCount, int hdrMergeMode, int hdrSaveMode, int hdrNightCenterStops, int hdrNormalCenterStops, Runnable callbackSuccess, Runnable callbackPartial, Runnable callbackFailure) {
		return new FocusBracketCapture(this).startBracketing(waitTimeMs, handler, context, captureTriggerMode, focusSteps, maxSteps, captureCount, toneStep, maxToneSteps, toneCount, hdrMergeMode, hdrSaveMode, hdrNightCenterStops, hdrNormalCenterStops, callbackSuccess, callbackPartial, callbackFailure);
	}
}
