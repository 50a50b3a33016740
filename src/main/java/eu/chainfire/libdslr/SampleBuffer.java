package eu.chainfire.libdslr;

/**
 * A custom function group and code with a private copy of its values.
 */
public class SampleBuffer {
    final EosCamera owner;

    public int group = 0;
    public int code = 0;
    public long[] values = null;

    public SampleBuffer(EosCamera owner, int group, int code, long[] values) {
        this.owner = owner;
        this.group = group;
        this.code = code;
        setValues(values);
    }

    public void setValues(long[] values) {
        if (values == null) {
            this.values = null;
        } else {
            this.values = new long[values.length];
            System.arraycopy(values, 0, this.values, 0, values.length);
        }
    }
}
