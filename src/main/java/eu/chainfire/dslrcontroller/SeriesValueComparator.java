/*
 * Orders Integer step offsets in plain ascending numeric order; compare never reads the stored
 * series.
 */
package eu.chainfire.dslrcontroller;

import java.util.Comparator;

class SeriesValueComparator implements Comparator {
	final ExposureSeries series;
	
	SeriesValueComparator(ExposureSeries series) {
		this.series = series;
	}
	
	@Override
	public int compare(Object first, Object second) {
		Integer f = (Integer)first;
		Integer s = (Integer)second;
		return f.compareTo(s);
	}
}
