/*
 * Maps the camera's aperture codes to steps of 1/6 EV and back, with eight code units per stop
 * counted from 48. load fills values with the nonzero options that property 53505 offers, sorted
 * by step position. stepsToValue accepts a result only if it is in that list, so load must run
 * before any conversion back to codes.
 */
package eu.chainfire.dslrcontroller;

import java.util.Collections;

import eu.chainfire.libdslr.PtpDeviceDetector;
import eu.chainfire.libdslr.PtpServiceConnection;

public class ApertureParam extends ExposureParam {

    final ExposureController owner;

    public ApertureParam(ExposureController owner, PtpServiceConnection camera) {
        super(owner, camera);
        this.owner = owner;
    }

    /**
     * Aperture codes use eight units per stop; only whole, third and half
     * stop positions map to steps.
     */
    @Override
    public int valueToSteps(long a_value) {
        if (a_value == 0) {
            if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[EV6-APERTURE] APERTURE == AUTO/NA");
            throw new ControllerException();
        }
        
        // Example: code 59 gives 11, which is 1 stop (6 steps) with remainder 3, so 8 steps. Code
        // 45 gives -3, which is 0 stops with remainder -3, so -2 steps. Java's % keeps the sign of
        // the dividend, which is why the negative remainders are handled too.
        int aperture = (int) a_value - 48;
        int ev = aperture / 8;
        int evs = aperture % 8;
        
        int evsteps = ev * 6;
        
        if (evs == 3) evsteps += 2; // 1/6 F == 1/3 EV
        if (evs == 4) evsteps += 3; // 2/6 F == 1/2 EV
        if (evs == 5) evsteps += 4; // 3/6 F == 2/3 EV
        if (evs == -3) evsteps -= 2;
        if (evs == -4) evsteps -= 3;
        if (evs == -5) evsteps -= 4;
        
        evs = Math.abs(evs);
        switch(evs) {
        case 1:
        case 2:
        case 6:
        case 7:
            if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[EV6-APERTURE] %= +- 1/2/6/7");
            throw new ControllerException();
        }
        
        return evsteps;
    }

    @Override
    public long stepsToValue(int steps) {
        // This is the inverse of valueToSteps. Example: 8 steps are 1 stop with remainder 2, so 48
        // + 8 + 3 = 59. Remainders of 1 or 5 sixths have no code and throw, as does any code the
        // camera did not list.
        int ev = steps / 6;
        int evs = steps % 6;
        long value = (ev * 8) + 48;
        
        if (evs == 2) value += 3; // 1/3 EV == 1/6 F
        if (evs == 3) value += 4; // 1/2 EV == 2/6 F
        if (evs == 4) value += 5; // 2/3 EV == 3/6 F
        if (evs == -2) value -= 3;
        if (evs == -3) value -= 4;
        if (evs == -4) value -= 5;

        evs = Math.abs(evs);        
        switch(evs) {
        case 1:
        case 5:
            if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[EV6-APERTURE] %= +- 1/5");
            throw new ControllerException();
        }
        
        if (!values.contains(new Long(value))) {
            if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("[EV6-APERTURE] VALUE NOT FOUND! %d --> %02x", steps, value));
            throw new ControllerException();
        }
        
        return value;
    }

    @Override
    public void load() {
        values.clear();
        valueInfo = owner.camera.service.readValue(53505L);
        if (valueInfo != null) {
            for (long value : valueInfo.options) {
                if (value != 0) {
                    values.add(new Long(value));
                }
            }
            // Sorting calls valueToSteps on every option, so an option with a remainder of 1, 2, 6
            // or 7 makes load throw ControllerException.
            Collections.sort(values, new ApertureComparator(this));
        }
    }
}
