package eu.chainfire.libdslr;

/** Raw value blob */
public class ValueBlob {
    /** Camera */
	final EosCamera owner;

    /** Blob contents */
	public byte[] data;

    /**
     * Constructor
     *
     * @param camera Camera
     */
	public ValueBlob(EosCamera camera) {
		owner = camera;
		data = new byte[0];
	}

    /**
     * Constructor
     *
     * @param camera Camera
     * @param source Contents
     */
	public ValueBlob(EosCamera camera, byte[] source) {
		owner = camera;
		// Null gives an empty array, so data is never null.
		if(source == null) {
			data = new byte[0];
		} else {
			// Copied so later changes to source do not alter this blob.
			data = new byte[source.length];
			for(int p=0; p<source.length; p++) {
				data[p] = source[p];
			}
		}
	}
}
