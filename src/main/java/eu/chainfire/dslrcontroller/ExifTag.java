package eu.chainfire.dslrcontroller;

/**
 * One IFD entry read by ExifParser. The TIFF type sets the kind: 3/4 integer, 5/10 rational,
 * 2 ASCII, anything else is ignored. The parser fills the values after reading the IFDs.
 */
public class ExifTag {
	final ExifParser owner;
	public int id;
	public long count;
	public long value;
	public long base;
	public boolean ignored;
	public boolean isInteger;
	public boolean isRational;
	public boolean isAscii;
	public int intValue;
	public int numerator;
	public int denominator;
	public double rationalValue;
	public String stringValue;

	public ExifTag(ExifParser owner, int id, int type, long count, long value, long base) {
		this.owner = owner;
		this.id = id;
		this.count = count;
		this.value = value;
		this.base = base;
		isInteger = (type == 3) || (type == 4);
		isRational = (type == 5) || (type == 10);
		isAscii = (type == 2);
		ignored = !(isInteger || isRational || isAscii);
	}
}
