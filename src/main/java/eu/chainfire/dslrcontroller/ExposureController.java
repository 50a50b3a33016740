/*
 * Holds five ExposureParam objects, chosen by ids 0 to 4, and creates and loads them from the
 * camera on construction. It also decides which capture modes the camera's current settings allow.
 * Ranges come from asking the chosen parameter for steps relative to a value and keeping the two
 * ends. Steps are sixths of an EV throughout, and stepsToEv and formatEv turn them into display
 * values. Bracket runs and value series are handed to other classes, with this controller as their
 * owner.
 */
package eu.chainfire.dslrcontroller;

import android.content.Context;
import android.os.Handler;

import eu.chainfire.libdslr.PtpServiceConnection;
import eu.chainfire.libdslr.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Controller class that handles exposure-related logic. It presents lists of
 * possible exposure values, helper functions to retrieve exposure values and
 * manipulate configuration parameters.
 */
public class ExposureController {
    PtpServiceConnection camera = null;  
    
    private ExposureParam shutterParam = null;
    private ExposureParam apertureParam = null;
    private ExposureParam isoParam = null;
    private ExposureParam timeParam = null;
    private ExposureParam evParam = null;
    
    /**
     * Ids outside 0 to 4 return null, which getRange turns into a null range.
     */
    public ExposureParam getParam(int param) {
        switch (param) {
        case 0: return shutterParam;
        case 1: return apertureParam;
        case 2: return isoParam;
        case 3: return timeParam;
        case 4: return evParam;
        }
        return null;
    }
    
    public ExposureSeries createValueSpec(int mode, int center, int step, int count, int bulbMs) {
        return new ExposureSeries(this, mode, center, step, count, bulbMs);
    }
    
    //- CONFIGURATION ------------------------------------------------------------------
    
    public ExposureController(PtpServiceConnection ptp) {
        camera = ptp;
        initParams();
    }
    
    /**
     * Loads required parameters from camera
     */
    public void initParams() {
        // Each parameter object is created only once, but load runs on every call, so calling
        // initParams again refreshes all five from the camera without replacing them.
        if (shutterParam == null)    shutterParam = new ShutterSpeedTable(this, camera);
        if (apertureParam == null)    apertureParam = new ApertureParam(this, camera);
        if (isoParam == null)        isoParam = new IsoTable(this, camera);
        if (timeParam == null)        timeParam = new TimeParam(this, camera);
        if (evParam == null)        evParam = new ExposureCompensation(this, camera);

        shutterParam.load();
        apertureParam.load();
        isoParam.load();
        timeParam.load();
        evParam.load();
    }

    /**
     * Grouping by precedence is ((mode 4, 0, 1 or 2 rule) && shutter != 12 || mode 3 rule) && iso
     * != 0. So iso 0 rejects every mode, and shutter 12 rejects all modes but 3.
     */
    public static boolean isCombinationValid(int mode, long aeMode, long shutter, long aperture, long iso) {
        // Example: mode 3 with aeMode 1, shutter 12 and a nonzero iso fails the first group
        // because shutter is 12. It passes through the mode 3 rule instead, so the combination is
        // valid.
        return ((
            ((mode == 4) && ((aeMode == 2) || (aeMode == 1))) ||
            ((mode == 0) && ((aeMode == 3) || (aeMode == 1)) && (shutter != 0)) ||
            ((mode == 1) && ((aeMode == 3) || (aeMode == 2)) && (aperture != 0)) ||
            ((mode == 2) && ((aeMode == 2) || (aeMode == 1) || (aeMode == 3)))
            ) && (shutter != 12) ||
            ((mode == 3) && ((aeMode == 4) || (shutter == 12)))) &&
            (iso != 0);
    }
    
    public static int[] getValidModes(long aeMode, long shutter, long aperture, long iso) {
        List<Integer> l = new ArrayList<Integer>();
        // Modes are tested in this fixed order, so the result lists them as 4, 0, 1, 2, 3, minus
        // any that are rejected.
        for (int mode : new int[] {
                4,
                0,
                1,
                2,
                3,
        }) {
            if (isCombinationValid(mode, aeMode,  shutter, aperture, iso)) {
                l.add(mode);
            }
        }
        // When no mode is valid this yields an empty array, not null.
        int[] result = new int[l.size()];
        for (int i = 0; i < l.size(); i++) {
            result[i] = l.get(i);
        }
        return result;
    }
    
    public static int[] getValidModesFor(PtpServiceConnection camera) {
        Settings aeMode = camera.service.readValue(53509L);
        Settings shutter = camera.service.readValue(53506L);
        Settings aperture = camera.service.readValue(53505L);
        Settings iso = camera.service.readValue(53507L);
        
        // If any of the four reads fails, no mode is reported valid.
        if (aeMode != null && shutter != null && aperture != null && iso != null) {
            return getValidModes(aeMode.value, shutter.value, aperture.value, iso.value);
        }
        return new int[0];
    }
    
    /**
     * Starts a bracketing capture run in a background task.
     */
    public boolean runBracket(
                            int session,
                            Handler handler,
                            Context context,
                            boolean showProgress,
                            int mode,
                            int base,
                            int step,
                            int shots,
                            int bulb,
                            int afMode,
                            boolean open,
                            int focusTimeout,
                            Runnable onSuccess,
                            Runnable onPartial,
                            Runnable onFailure,
                            boolean lastShot) {
        // A new HdrCaptureTask is built on each call, and the result of its start is returned
        // unchanged.
        return new HdrCaptureTask(this).start(session, handler, context, showProgress, mode, base, step, shots, bulb, afMode, open, focusTimeout, onSuccess, onPartial,   onFailure, lastShot);
    }
    
    //- MISC ---------------------------------------------------------------------------
    
    /** @return [first, last] relative step, or null if unavailable */
    public int[] getRange(int param, Long fromValue) {
        // Only the first and last relative steps are kept. These are the ends of the range for
        // ApertureParam, which sorts by step, and for TimeParam, which builds its values in rising
        // order. Example: steps -6, 0, 4 and 12 give [-6, 12]. The result is null when the id is
        // unknown or the list is empty.
        int[] result = null;
        ExposureParam p = getParam(param);
        if (p != null) {
            int[] range = p.getRelativeSteps(fromValue);
            if (range != null && range.length != 0) {
                result = new int[] { range[0], range[range.length - 1] }; 
            }
        }
        return result; 
    }
    
    public boolean isSupported(int mode) {
        Settings aeMode = camera.service.readValue(53509L),
            shutter = camera.service.readValue(53506L),
            aperture = camera.service.readValue(53505L),
            iso = camera.service.readValue(53507L);
        
        // Makes the same four reads as getValidModesFor but checks a single mode; an unreadable
        // property makes the mode unsupported.
        if (aeMode == null || shutter == null || aperture == null || iso == null) {
            return false;
        }
        
        return isCombinationValid(mode, aeMode.value, shutter.value, aperture.value, iso.value);
    }
    
    /**
     * Range relative to the current value.
     */
    public int[] getDefaultRange(int paramId) {
        // Passing null makes getRelativeSteps measure from the parameter's current value.
        return getRange(paramId, null);
    }
    
    /** One EV is 6 steps */
    public float stepsToEv(int steps) {
        // Example: 8 steps give about 1.333 EV, and -3 steps give -0.5 EV.
        return (float) steps/6f;
    }
    
    public float[] stepsToEvArray(int[] steps) {
        if (steps != null) {
            float[] result = new float[steps.length]; 
            for (int i = 0; i < steps.length; i++) {
                result[i] = stepsToEv(steps[i]);
            }
            return result;
        }
        return null;    
    }
    
    public String formatEv(int step) {
        // Formats the absolute value and puts the sign in front. A whole EV count is written only
        // when it is nonzero or the step is zero, and a fraction in sixths follows after a space.
        // Example: -8 gives "-1 1/3", 3 gives "1/2", 6 gives "1" and 0 gives "0".
        boolean minus = step < 0;
        step = Math.abs(step);
        
        String value = "";
        if (minus) value += "-";
        if (step == 0 || step >= 6) {
            value += String.valueOf(step / 6);
            if (step % 6 != 0) value += " ";
        }
        switch (step % 6) {
        case 1: value += "1/6"; break;
        case 2: value += "1/3"; break;
        case 3: value += "1/2"; break;
        case 4: value += "2/3"; break;
        case 5: value += "5/6"; break;
        }
        return value;
    }
}
