/*
 * Converts raw exposure-compensation values to signed step counts and back, at six steps per 0x08
 * of raw value, and loads the camera's options sorted by step count. stepsToValue only returns
 * values found in the list that load fills.
 */
package eu.chainfire.dslrcontroller;

import java.util.Collections;

import eu.chainfire.libdslr.PtpDeviceDetector;
import eu.chainfire.libdslr.PtpServiceConnection;

public class ExposureCompensation extends ExposureParam {
	final ExposureController app;
	
  	public ExposureCompensation(ExposureController app, PtpServiceConnection camera) {
  		super(app, camera);
  		this.app = app;
  	}
  	
  	@Override
  	public int valueToSteps(long value) {
  		int steps = (int)value;
  		// Raw values from 0x80 up count as negative: 0xF5 becomes 0x100 - 0xF5 = 11, is converted
  		// like a positive value, and is negated at the end, giving -8.
  		boolean neg = (steps >= 0x80);
  		if (neg) {
  			steps = 0x100 - steps; 
  		}

  		// 0x08 base, each 0x01 add 1/8 (of base value)
  		
		int mul = 6;
		
  		int mod = steps % 8;
  		steps /= 0x08;
  		steps *= mul;
  		
  		// add thirds, up to +/-4
  		if (mod == 3) { steps += 2; }
  		if (mod == 4) { steps += 3; }
  		if (mod == 5) { steps += 4; }
		
		// Only remainders 0, 3, 4 and 5 pass; 0x0B gives 1 * 6 + 2 = 8 steps.
		switch (Math.abs(mod)) {
			case 1:
			case 2:
			case 6:
			case 7:
				if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[EV6-EXPCOMP] %= +- 1/2/6/7");
				throw new ControllerException();
		}
		
  		if (neg) {
  			return 0 - steps;
  		} else {
  			return steps;
  		}
  	}
  	
  	@Override
  	public long stepsToValue(int steps) {
  		if (Math.abs(steps) >= 96) {
  			if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("[EV6-EXPCOMP] OUT OF RANGE %d", steps));
			throw new ControllerException();
  		}
  		
  		long value = 0;
  		if (steps > 0) {

  			// 0x08 base, each 0x01 add 1/8 (of base value)
  			
	  		int mod = steps % 6;
	  		// 8 steps gives 1 * 8 + 3 = 0x0B; remainders 1 and 5 have no raw value and throw.
	  		value = (steps / 6) * 8L;

	  		if (mod == 2) { value += 3L; }
	  		if (mod == 3) { value += 4L; }
	  		if (mod == 4) { value += 5L; }
			
			switch (Math.abs(mod)) {
				case 1:
				case 5:
					if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[EV6-EXPCOMP] %= +- 1/5");
					throw new ControllerException();
			}
  			
  		} else if (steps < 0) {
  			
  			// Negative steps reuse the positive path, so the positive counterpart must also be a
  			// loaded option: -8 gives 0x100 - 0x0B = 0xF5.
  			value = 0x100 - stepsToValue(Math.abs(steps));
  			
  		}

  		if (!values.contains(new Long(value))) {
  			if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("[EV6-EXPCOMP] VALUE NOT FOUND! %d --> %02x", steps, value));
			throw new ControllerException();
  		}
  		
  		return value;
  	}

  	@Override
  	public void load() {
  		values.clear();
	  	valueInfo = app.camera.service.readValue(0xD104L);
	  	if (valueInfo == null) return;
	  	
	  	for (long v : valueInfo.options) {
	  		values.add(new Long(v));
	  	}

  		Collections.sort(values, new ExposureCompensationComparator(this));
  	}
}
