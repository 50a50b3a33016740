package eu.chainfire.libdslr;

/**
 * A start and end index with a private copy of the given values.
 */
public class SampleBuffer {
    final EosCamera owner;

    public int start = 0;
    public int end = 0;
    public long[] values = null;

    public SampleBuffer(EosCamera owner, int start, int end, long[] values) {
        this.owner = owner;
        this.start = start;
        this.end = end;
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
