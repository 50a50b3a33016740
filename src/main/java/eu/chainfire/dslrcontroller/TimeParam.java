/*
 * Keeps a duration in milliseconds on the phone rather than on the camera. load lists 109
 * durations, baseMs × 2^(i/6) for i from -54 to 54, which is 9 EV either side of baseMs.
 * trySetValue only stores currentMs. valueToSteps returns a list index minus 54, so it accepts
 * only values that appear exactly in the list.
 */
package eu.chainfire.dslrcontroller;

import eu.chainfire.libdslr.PtpServiceConnection;

public class TimeParam extends ExposureParam {
    final ExposureController owner;

    protected long currentMs = 30000;
    protected long baseMs = 30000;
    
    public TimeParam(ExposureController owner, PtpServiceConnection camera) {
        super(owner, camera);
        this.owner = owner;
    }

    @Override
    public int valueToSteps(long value) {
        for (int i = 0; i < values.size(); i++) {
            if (((Long) values.get(i)).longValue() == value) {
                return i - 54;
            }
        }
        throw new ControllerException();
    }

    @Override
    public long stepsToValue(int steps) {
        // The result is truncated to whole milliseconds: with baseMs 30000, 6 steps give 60000 and
        // -6 steps give 15000.
        return (long) (baseMs * (Math.pow(2.0, steps / 6f)));
    }

    @Override
    public void load() {
        values.clear();
        for (int i = -54; i <= 54; i++) {
            values.add(Long.valueOf(stepsToValue(i)));
        }
    }
    
    @Override
    public boolean trySetValue(long a_value) {
        currentMs = a_value;
        return true;
    }
    
    @Override
    public long getCurrentValue() {
        return currentMs;
    }

    @Override
    public String formatValue(long a_value) {
        return String.valueOf(a_value) + " ms";
    }

    public boolean setBaseMs(long value) {
        baseMs = value;
        load();
        return true;
    }
}
