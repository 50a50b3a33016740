/*
 * Orders raw ISO values by their step counts from valueToSteps, so IsoTable.load sorts its options
 * in ascending order.
 */
package eu.chainfire.dslrcontroller;

import java.util.Comparator;

class IsoComparator implements Comparator {
	final IsoTable iso;
	
	IsoComparator(IsoTable iso) {
		this.iso = iso;
	}
	
	@Override
	public int compare(Object first, Object second) {
		return (Integer.valueOf(iso.valueToSteps(((Long)first).longValue()))).compareTo(Integer.valueOf(iso.valueToSteps(((Long)second).longValue())));
	}
}
