/*
 * Wraps a camera service connection and turns one shoot request into a bracketing run. Each call
 * to shoot builds a new FocusBracketCapture around this controller and hands it every setting and
 * the three outcome callbacks unchanged.
 */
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
	public boolean shoot(int sessionId, Handler handler, Context context, boolean showProgress, int focusStep, int focusSteps, int focusMultiplier, int shotCount, int mode, int hdrMode, int hdrCenter, int hdrStep, int exposuresPerShot, int focusDelay, Runnable onSuccess, Runnable onPartial, Runnable onFailure) {
		// A fresh capture object per call means no bracketing state is kept here between runs; the
		// boolean comes straight from startBracketing.
		return new FocusBracketCapture(this).startBracketing(sessionId, handler, context, showProgress, focusStep, focusSteps, focusMultiplier, shotCount, mode, hdrMode, hdrCenter, hdrStep, exposuresPerShot, focusDelay, onSuccess, onPartial, onFailure);
	}
}
