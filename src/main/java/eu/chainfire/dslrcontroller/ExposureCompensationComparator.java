/*
 * Orders raw exposure-compensation values by the step counts valueToSteps gives them, so load
 * sorts options from lowest to highest; a rejected value makes compare throw.
 */
package eu.chainfire.dslrcontroller;

import java.util.Comparator;

class ExposureCompensationComparator implements Comparator {
	final ExposureCompensation exposure;
	
	ExposureCompensationComparator(ExposureCompensation exposure) {
		this.exposure = exposure;
	}
	
	@Override
	public int compare(Object first, Object second) {
		return (Integer.valueOf(exposure.valueToSteps(((Long)first).longValue()))).compareTo(Integer.valueOf(exposure.valueToSteps(((Long)second).longValue())));
	}
}
