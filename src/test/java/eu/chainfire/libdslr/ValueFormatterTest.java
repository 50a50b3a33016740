/*
 * Checks value formatting: a known shooting mode, an unknown one shown as "?99", and a signed
 * exposure step.
 */
package eu.chainfire.libdslr;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ValueFormatterTest {
    @Test
    public void formatsShootingModeAndExposureStep() {
        assertEquals("M", ValueFormatter.formatValue(0xd105L, 3L));
        assertEquals("?99", ValueFormatter.formatValue(0xd105L, 99L));
        assertEquals(-0.5f, ValueFormatter.decodeExposureStep(256 - 4), 0.001f);
    }
}
