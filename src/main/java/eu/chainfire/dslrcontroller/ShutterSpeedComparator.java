/*
 * Orders raw shutter values by their step counts from valueToSteps, so ShutterSpeedTable.load
 * sorts its non-bulb options in ascending order.
 */
package eu.chainfire.dslrcontroller;

import java.util.Comparator;

class ShutterSpeedComparator implements Comparator {
	final ShutterSpeedTable shutter;
	
	ShutterSpeedComparator(ShutterSpeedTable shutter) {
		this.shutter = shutter;
	}

	@Override
	public int compare(Object first, Object second) {
		return (Integer.valueOf(shutter.valueToSteps(((Long)first).longValue()))).compareTo(Integer.valueOf(shutter.valueToSteps(((Long)second).longValue())));
	}
}
