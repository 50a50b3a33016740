/*
 * Orders aperture codes, passed as Long, by their step position from ApertureParam.valueToSteps,
 * which throws for codes it cannot place.
 */
package eu.chainfire.dslrcontroller;

import java.util.Comparator;

class ApertureComparator implements Comparator {
	final ApertureParam aperture;
	
    @Override public int compare(Object o1, Object o2) {
        return new Integer(aperture.valueToSteps((Long) o1)).compareTo(aperture.valueToSteps((Long) o2));
    }
    
    ApertureComparator(ApertureParam aparam) {
    	aperture = aparam;
    }
}
