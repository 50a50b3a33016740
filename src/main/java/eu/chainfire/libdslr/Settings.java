package eu.chainfire.libdslr;

/**
 * Camera setting
 */
public class Settings {
    /** Camera */
    final EosCamera camera;

    /** Value type */
	public ValueType type = ValueType.UNKNOWN;

	public boolean readOnly = true;

    /** Setting code  */
	public long code = 0;

    /** Currently selected value */
	public long value = -1;

    /** Settings name */
	public String name = "";

    /** List of possible values */
	public long[] options = new long[0];

	public boolean flag = false;

    /** False while a value was reported but the setting was never declared */
	public boolean valid = true;

    /** Currently selected blob value */
	public ValueBlob blobValue;

    /** List of possible blob values */
	public ValueBlob[] blobOptions = new ValueBlob[0];

    /**
     * Constructor
     *
     * @param camera Camera
     * @param source Source
     */
	public Settings(EosCamera camera, Settings source) {
		this.camera = camera;
		this.type = source.type;
		this.readOnly = source.readOnly;
		this.code = source.code;
		this.value = source.value;
		this.name = new String(source.name);
		// Options and blobs are copied element by element, so later changes to either Settings
		// object do not reach the other.
		this.options = new long[source.options.length];
		for(int p=0; p<source.options.length; p++) {
			this.options[p] = source.options[p];
		}
		this.flag = source.flag;
		// source.blobValue must not be null; a null data array inside it becomes an empty blob.
		this.blobValue = new ValueBlob(camera, source.blobValue.data);
		this.blobOptions = new ValueBlob[source.blobOptions.length];
		for(int p=0; p<this.blobOptions.length; p++) {
			this.blobOptions[p] = new ValueBlob(camera, source.blobOptions[p].data);
		}
	}

    /**
     * Constructor
     *
     * @param camera Camera
     * @param code Settings code
     */
	public Settings(EosCamera camera, Long code) {
		this.camera = camera;
		// Starts as an empty blob so a copy made from this object can read blobValue.data.
		blobValue = new ValueBlob(camera);
		this.code = code.longValue();
	}

    /**
     * Returns the previous value in the options list
     *
     * @return The previous possible value before the current one, or null
     */
	public Long previousValue() {
		return previousValue(false);
	}

    /**
     * Returns the previous value in the options list
     *
     * @param wrap Whether or not the lowest possible value should become the highest one
     * @return The previous possible value before the current one, or null
     */
	public Long previousValue(boolean wrap) {
		// Null for any other type, an empty list, or a current value that is not in the list.
		if ((type == ValueType.INT_ENUM) && (options.length > 0)) {
			for (int q = 0; q < options.length; q++) {
				if (options[q] == value) {
					// At the first entry without wrap, the current value is returned unchanged
					// rather than null. With options {1,2,3} and value 1, this gives 3 with wrap
					// and 1 without.
					if (q == 0) {
						if (wrap) {
							return options[(options.length - 1)];
						}
						return options[q];
					}
					return options[(q - 1)];
				}
			}
		}

		return null;
	}

    /**
     * Checks whether or not the supplied value is possible
     *
     * @param value The value to check
     * @return Possible or not
     */
	public boolean isPossibleValue(long value) {
		// An empty options list means any value is accepted.
		if (options.length > 0) {
			for(int p=0; p<options.length; p++) {
				if (options[p] == value) return true;
			}
			return false;
		}
		return true;
	}

    /**
     * Returns the next value in the options list
     *
     * @return The next possible value after the current one, or null
     */
	public Long nextValue() {
		return nextValue(false);
	}

    /**
     * Returns the next value in the options list
     *
     * @param wrap Whether or not the highest possible value should wrap around to the lowest one
     * @return The next possible value after the current one, or null
     */
	public Long nextValue(boolean wrap) {
		if ((type == ValueType.INT_ENUM) && (options.length > 0)) {
			for (int q = 0; q < options.length; q++) {
				if (options[q] == value) {
					// At the last entry without wrap, the current value is returned unchanged.
					// With options {1,2,3} and value 3, this gives 1 with wrap and 3 without.
					if (q == (options.length - 1)) {
						if (wrap) {
							return options[0];
						}
						return options[q];
					}
					return options[(q + 1)];
				}
			}
		}

		return null;
	}

    /**
     * Adjusts the list of possible values for setting 53697
     */
	public void patchOptions() {
		// Only a non-empty list is touched. Clearing it for legacy models makes every value
		// possible and makes next/previous return null. Otherwise, a four-entry list is replaced
		// by this fixed order whatever it held.
		if ((options.length > 0) && (code == 53697)) {
			if (camera.isLegacyModel) {
				options = new long[0];
			} else {
				if (options.length == 4) {
					options = new long[4];
					options[0] = 3;
					options[1] = 1;
					options[2] = 0;
					options[3] = 2;
				}
			}
		}
	}
}
