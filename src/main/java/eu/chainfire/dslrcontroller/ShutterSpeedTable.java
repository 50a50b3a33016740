/*
 * Converts raw shutter-speed values to signed step counts and back, with the scale inverted around
 * 0x58 so that a larger raw value gives fewer steps. It also loads the camera's options sorted by
 * step count. load reads two settings, and when bulb applies it leaves the list holding only 0x0C,
 * which valueToSteps rejects.
 */
package eu.chainfire.dslrcontroller;

import java.util.Collections;

import eu.chainfire.libdslr.PtpDeviceDetector;
import eu.chainfire.libdslr.PtpServiceConnection;
import eu.chainfire.libdslr.Settings;

public class ShutterSpeedTable extends ExposureParam {
	final ExposureController app;
	
  	public ShutterSpeedTable(ExposureController app, PtpServiceConnection camera) {
  		super(app, camera);
  		this.app = app;
  	}
  	
  	@Override
  	public int valueToSteps(long value) {
  		if ((value == 0x00) || (value == 0x0C)) { // BULB/AUTO/NA
	    	if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[EV6-SHUTTER] SHUTTER == BULB/AUTO/NA");
    		throw new ControllerException();
  		}

  		int mul = 6;
  		int div = 8;
  		int offset = 0x58;

  		// 0x50 gives 8 / 8 * 6 = 6 steps; 0x53 gives remainder 5 and so 4 steps; 0x5B gives
  		// remainder -3 and so -2 steps.
  		int steps = (offset - (int)value) / div;
  		int mod = (offset - (int)value) % div;
  		
  		steps *= mul;
  		
  		if (mod == 3) { steps += 2;	}
  		if (mod == 4) { steps += 3;	}
  		if (mod == 5) { steps += 4;	}

  		if (mod == -3) { steps -= 2;	}
  		if (mod == -4) { steps -= 3;	}
  		if (mod == -5) { steps -= 4;	}
		
		switch (Math.abs(mod)) {
			case 1:
			case 2:
			case 6:
			case 7:
				if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[EV6-SHUTTER] %= +- 1/2/6/7");
				throw new ControllerException();
		}
		
  		return steps;
  	}
  	
  	@Override
  	public long stepsToValue(int steps) {
  		int mul = 6;
  		int div = 8;
  		int offset = 0x58;

  		int mod = steps % mul;
  		// Reverses valueToSteps: 4 steps gives 0x58 - 5 = 0x53, and -2 steps gives 0x58 + 3 =
  		// 0x5B.
  		long value = offset - (div * (long)(steps / mul));

  		if (mod == 2) { value -= 3L; }
  		if (mod == 3) { value -= 4L; }
  		if (mod == 4) { value -= 5L; }
  		
  		if (mod == -2) { value += 3L; }
  		if (mod == -3) { value += 4L; }
  		if (mod == -4) { value += 5L; }

		switch (Math.abs(mod)) {
			case 1:
			case 5:
				if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[EV6-SHUTTER] %= +- 1/5");
				throw new ControllerException();
		}
		
  		if (!values.contains(new Long(value))) {
  			if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("[EV6-SHUTTER] VALUE NOT FOUND! %d --> %02x", steps, value));
			throw new ControllerException();
  		}
  		
  		return value;
  	}
  	
  	@Override
  	public void load() {
  		values.clear();
	  	Settings s = app.camera.service.readValue(0xD105L);
	  	valueInfo = app.camera.service.readValue(0xD102L);
	  	// If either read fails, the list stays empty.
	  	if (s == null || valueInfo == null) return;
	  	
	  	boolean bulb = false;
	  	// Bulb applies when the setting read from 0xD105 is 4 or the current shutter value is
	  	// 0x0C. Otherwise 0x0C and 0x00 are filtered out, since valueToSteps throws for both and
	  	// the sort would fail.
	  	if ((s.value == 4) || (valueInfo.value == 0x0C)) {
	  		bulb = true;
	  	} else {
		  	for (long v : valueInfo.options) {
		  		if ((v == 0x0C) || (v == 0x00)) {
		  			// BULB / AUTO / not avail
		  		} else {
		  			values.add(new Long(v));
		  		}
		  	}
	  	}

  		if (bulb) {
  			values.add(new Long(0x0C));
  		} else {
	  		Collections.sort(values, new ShutterSpeedComparator(this));
  		}
  	}
}
