package eu.chainfire.dslrcontroller;

/**
 * One value in the options grid: a property code and value, with a fixed drawable or 0 to let the
 * OptionsAdapter's resolver pick one.
 */
public class OptionItem {
	public int drawableId;
	public long code;
	public long value;

	public OptionItem(int drawableId, long code, long value) {
		this.drawableId = drawableId;
		this.code = code;
		this.value = value;
	}
}
