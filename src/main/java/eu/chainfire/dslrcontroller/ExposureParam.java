/*
 * Base class for an exposure setting that moves in steps of 1/6 EV. Subclasses convert between raw
 * values and steps and fill values in load. This class builds offsets and relative step lists on
 * top of those conversions, and reads and sets values through the camera property held in
 * valueInfo. pushValue and popValue work as a stack, so a caller can change a setting and later
 * restore it.
 */
package eu.chainfire.dslrcontroller;

import java.util.ArrayList;

import eu.chainfire.libdslr.PtpServiceConnection;
import eu.chainfire.libdslr.Settings;
import eu.chainfire.libdslr.ValueFormatter;

public abstract class ExposureParam {

    final ExposureController owner;
    
    /** List of possible values */
    protected ArrayList values = null;
    
    /** Value history */
    protected ArrayList history = null;

    protected PtpServiceConnection camera;
    
    protected Settings valueInfo = null;

    public ExposureParam(ExposureController owner, PtpServiceConnection camera) {
        this.owner = owner;
        this.camera = camera;
        values = new ArrayList();
        history = new ArrayList();
    }
    
    /**
     * Converts a given value to steps of 1/6 EV.
     */
    public abstract int valueToSteps(long value);

    public abstract long stepsToValue(int steps);

    /**
     * Converts the base value to steps, adds the offset and converts back; a subclass throws
     * ControllerException when no value sits at the target step. Example for aperture: code 56 is
     * 6 steps, plus 2 gives 8, which is code 59.
     */
    public long getValueAtOffset(int offsetInSteps, Long fromValue) {
        if (fromValue != null) {
            return stepsToValue(valueToSteps(fromValue) + offsetInSteps);
        }
        return stepsToValue(valueToSteps(getCurrentValue()) + offsetInSteps);
    }
    
    
    /**
     * Load MUST be implemented by Aperture/Iso/Shutter table to 
     * fill in 'available values'
     */
    public abstract void load();
    
    public int[] getRelativeSteps(Long fromValue) {
        int baseStep = 0;
        if (fromValue != null) {
            baseStep = valueToSteps(fromValue);
        } else {
            baseStep = valueToSteps(getCurrentValue());
        }
        int[] result = new int[values.size()];
        for (int i = 0; i < values.size(); i++) {
            result[i] = valueToSteps((Long) values.get(i)) - baseStep;
        }
        return result;
    }
    
    public long getPropertyCode() {
        if (valueInfo == null) return 0;
        return valueInfo.code;
    }
    
    public boolean trySetValue(long a_value) {
        boolean result = owner.camera.service.setProperty(valueInfo.code, a_value);
        // Reloads only when the camera accepted a value that differs from the cached one, which
        // refreshes the cached current value and the option list.
        if (result && (a_value != valueInfo.value)) {
        	load();
        }
        return result;
    }
    
    public long getCurrentValue() {
        return  valueInfo.value;
    }

    public String formatValue(long a_value) {
        return ValueFormatter.formatValue(Long.valueOf(valueInfo.code),  Long.valueOf(a_value));
    }
    
    public long pushValue() {
        long value = getCurrentValue();
        history.add(new Long(value));
        return value;
    }
    public long popValue() {
        // Restores the most recently pushed value. The popped value is returned even if setting it
        // fails, and an empty history returns 0 without touching the camera.
        if (history.size() > 0) {
            long value = ((Long) history.get(history.size() - 1)).longValue();
            history.remove(history.size() - 1);            
            trySetValue(value);
            return value;
        }
        return 0;
    }
}
