/*
 * Builds an exposure bracketing series for one parameter. It spreads count targets step apart
 * around center and probes the parameter to split them into reachable and unreachable offsets. It
 * then swaps each unreachable offset for the nearest free relative step the parameter offers.
 * steps holds the final series and skipped holds the dropped offsets, each paired with a float
 * array from stepsToEvArray.
 */
package eu.chainfire.dslrcontroller;

import java.util.ArrayList;
import java.util.Collections;

public class ExposureSeries {
	final ExposureController app;

	public int type;
	public int center;
	public int step;
	public int count;
	public int bulbMs;
	
	public int[] reachable;
	public int[] unreachable;
	public int[] steps;
	public int[] skipped;
	
	public float[] reachableValues;
	public float[] unreachableValues;
	public float[] stepValues;
	public float[] skippedValues;
	
	public ExposureSeries(ExposureController app, int type, int center, int step, int count, int bulbMs) {
		this.app = app;
		
		reachable = null;
		unreachable = null;
		reachableValues = null;
		unreachableValues = null;
		steps = null;
		skipped = null;
		stepValues = null;
		skippedValues = null;
		this.type = 0;
		this.center = 0;
		this.step = 0;
		this.count = 0;
		this.bulbMs = 0;
	
		this.type = type;
		this.center = center;
		this.step = step;
		this.count = count;
		this.bulbMs = bulbMs;
		
		// -10000 and 10000 mark a series anchored at the dark or bright end
		float b = 0;
		if ((center != -10000) && (center != 10000)) {
			 // Targets are symmetric around center: count 4, step 3 and center 0 give b = -4.5 and
			 // targets -4.5, -1.5, 1.5 and 4.5.
			 b = -( ((count - 1) / 2f) * step ) + center;
		}
		float m = step;
		
		// With the -10000 anchor the series runs downward from 0; with 10000 it runs upward from
		// 0.
		if (center == -10000) {
			m = -m;
		}
		
		ArrayList<Integer> list1 = new ArrayList<Integer>();
		ArrayList<Integer> list2 = new ArrayList<Integer>();
		ExposureParam p = app.getParam(type);
		
		if (p instanceof TimeParam) {
			((TimeParam)p).setBaseMs(bulbMs);
			p.trySetValue(bulbMs);
		}
		
		for (int i = 0; i < count; i++) {
			float s = m * i + b;
			int s1 = 0;
			// Fractions round away from center, so the example becomes -5, -2, 2 and 5.
			if (s < center) {
				s1 = (int)Math.floor(s);
			} else {
				s1 = (int)Math.ceil(s);
			}
			// An offset counts as reachable only when getValueAtOffset returns without throwing.
			try {
				p.getValueAtOffset(s1, null);
				list1.add(new Integer(s1));
			} catch (Exception e) {
				list2.add(new Integer(s1));
			}
		}
		
		reachable = new int[list1.size()];
		for (int i = 0; i < list1.size(); i++) {
			reachable[i] = list1.get(i);
		}
		
		unreachable = new int[list2.size()];
		for (int i = 0; i < list2.size(); i++) {
			unreachable[i] = list2.get(i);
		}
		
		reachableValues = app.stepsToEvArray(reachable);
		unreachableValues = app.stepsToEvArray(unreachable);
		
		// unreachables may be between reachables, find a way to insert them
		list1.clear();
		list2.clear();

		for (int i = 0; i < reachable.length; i++) {
			list1.add(new Integer(reachable[i]));
		}

		int[] relSteps = p.getRelativeSteps(null);
		int[] limits = app.getRange(type, null);
		
		for (int i = 0; i < unreachable.length; i++) {
			int s = unreachable[i];
			// Offsets outside the range limits are skipped outright.
			if ((s < limits[0]) || (s > limits[1])) {
				list2.add(new Integer(s));
				continue;
			}
			
			int s1 = -1000;
			int s2 = 1000;
			
			// Finds the closest relative step below s and the closest above it; the -1000 and 1000
			// sentinels remain when none exists, and a neighbour already in the series is not
			// used.
			for (int j = 0; j < relSteps.length; j++) {
				int c = relSteps[j];
				if (c > s1 && c < s) {
					s1 = c;
				} else if (c < s2 && c > s) {
					s2 = c;
				}
			}
			
			boolean a1 = (s1 > -1000);
			if (a1) { a1 = !list1.contains(new Integer(s1)); }
			boolean a2 = (s2 < 1000);
			if (a2) { a2 = !list1.contains(new Integer(s2)); }
			
			// When both neighbours are free the closer one wins, and a tie goes to the neighbour
			// on the center side.
			if (a1 && a2) {
				if (s < center) {
					if (Math.abs(s - s1) < Math.abs(s - s2)) {
						a2 = false;
					} else {
						a1 = false;
					}
				} else {
					if (Math.abs(s - s1) > Math.abs(s - s2)) {
						a1 = false;
					} else {
						a2 = false;
					}
				}
			}
			
			if (a1) {
				list1.add(new Integer(s1));
			} else if (a2) {
				list1.add(new Integer(s2));
			} else {
				list2.add(new Integer(s));
			}
		}
		
		Collections.sort(list1, new SeriesValueComparator(this));
		
		steps = new int[list1.size()];
		for (int i = 0; i < list1.size(); i++) {
			steps[i] = list1.get(i);
		}
		
		skipped = new int[list2.size()];
		for (int i = 0; i < list2.size(); i++) {
			skipped[i] = list2.get(i);
		}
		
		stepValues = app.stepsToEvArray(steps);
		skippedValues = app.stepsToEvArray(skipped);
	}
}
