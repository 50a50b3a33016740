/*
 * Callback told when an option button's value changes, together with its max.
 */
package eu.chainfire.dslrcontroller;

public interface ValueListener {
    public abstract void onValueChanged(OptionButton button, long value, long max);
}
