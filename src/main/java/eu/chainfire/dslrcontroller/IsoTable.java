/*
 * Converts raw ISO values to signed step counts relative to 0x48 and back, at six steps per 0x08
 * of raw value, and loads the camera's non-zero options sorted by step count. stepsToValue only
 * returns values present in that loaded list.
 */
package eu.chainfire.dslrcontroller;

import java.util.Collections;

import eu.chainfire.libdslr.PtpDeviceDetector;
import eu.chainfire.libdslr.PtpServiceConnection;

public class IsoTable extends ExposureParam {
	final ExposureController app;
	
  	public IsoTable(ExposureController app, PtpServiceConnection camera) {
  		super(app, camera);
  		this.app = app;
  	}
  	
  	@Override
  	public int valueToSteps(long value) {
  		if (value == 0x00) { // AUTO/NA
	    	if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[EV6-ISO] ISO == AUTO/NA");
    		throw new ControllerException();
  		}
  		
  		// Java's % keeps the dividend's sign, so raw values below 0x48 give negative remainders,
  		// which are handled separately. For example, 0x4B gives 0 + 2 = 2 steps, while 0x45 gives
  		// offset -3 and -2 steps.
  		int offset = (int)(value - 0x48);

  		// 0x48 base, each 0x01 add 1/8 (of base value)

  		int mul = 6;
  		int div = 8;

  		int steps = offset / div;
  		int mod = offset % div;
  		
  		steps *= mul;

  		// add thirds, up to +/-4
  		if (mod == 3) { steps += 2; }
  		if (mod == 4) { steps += 3; }
  		if (mod == 5) { steps += 4; }

  		if (mod == -3) { steps -= 2; }
  		if (mod == -4) { steps -= 3; }
  		if (mod == -5) { steps -= 4; }
		
		switch (Math.abs(mod)) {
			case 1:
			case 2:
			case 6:
			case 7:
				if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[EV6-ISO] %= +- 1/2/6/7");
				throw new ControllerException();
		}
		
  		return steps;
  	}

  	@Override
  	public long stepsToValue(int steps) {
  		// 0x48 base, each 0x01 add 1/8 (of base value)

  		int mul = 6;
  		int div = 8;

  		int mod = steps % mul;
  		// Division truncates toward zero, so -2 steps gives 0x48 and then 0x48 - 3 = 0x45;
  		// remainders of ±1 and ±5 throw.
  		long value = div * (long)(steps / mul) + 0x48;
  		
  		if (mod == 2) { value += 3L; }
  		if (mod == 3) { value += 4L; }
  		if (mod == 4) { value += 5L; }

  		if (mod == -2) { value -= 3L; }
  		if (mod == -3) { value -= 4L; }
  		if (mod == -4) { value -= 5L; }
		
		switch (Math.abs(mod)) {
			case 1:
			case 5:
				if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[EV6-ISO] %= +- 1/5");
				throw new ControllerException();
		}
  		
  		if (!values.contains(new Long(value))) {
  			if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("[EV6-ISO] VALUE NOT FOUND! %d --> %02x", steps, value));
			throw new ControllerException();
  		}

  		return value;
  	}

  	@Override
  	public void load() {
  		values.clear();
	  	valueInfo = app.camera.service.readValue(0xD103L);
	  	if (valueInfo == null) return;
  		
	  	for (long v : valueInfo.options) {
	  		// Zero is left out because valueToSteps throws for it and the sort would then fail.
	  		if (v != 0) {
	  			values.add(new Long(v));
	  		}
	  	}
  		Collections.sort(values, new IsoComparator(this));
  	}
}
