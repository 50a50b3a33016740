/*
 * Callback that turns a button's raw option value into display text.
 */
package eu.chainfire.dslrcontroller;

public interface ValueFormatter {
    public abstract String formatValue(OptionButton button, long value);
}
