/*
 * Converts raw numeric property values into short display strings chosen by a property tag.
 * formatValue starts from the decimal text of the value, and then at most one tag-specific table
 * overwrites it, because each tag constant is tested once. Unmatched codes in most tables print as
 * "?" followed by the number, and tags without a table return the decimal text. decodeExposureStep
 * applies the same eighth-step decoding as the fallback for tags 0xd104, 0xd1df and 0xd1d9, but
 * returns a float instead of text. Every member is static and no state is kept between calls.
 */
package eu.chainfire.libdslr;

public class ValueFormatter {
	public static final int[] property1003Function = { 3, 1551 };
	public static final int[] property1006Function = { 1, 262 };
	public static final int[] property1007Function = { 1, 261 };

	// Decodes a signed byte value counted in 1/8 steps (values >= 128 are negative)
	public static float decodeExposureStep(long v) {
		int iv = (int) v;
		boolean minus = false;
		if (iv >= 128) {
			minus = true;
			// Example: 251 becomes 5, which decodes below to 2/3 and is then negated to about
			// -0.667.
			iv = 256 - iv;
		}
		// The integer division runs before the float conversion, so 13 yields 1.0 here, and the
		// fraction comes only from the switch.
		float step = iv / 8;
		int rest = iv % 8;
		// Only remainders 3, 4 and 5 add a fraction; 1, 2, 6 and 7 are dropped, so 10 decodes to
		// 1.0.
		switch (rest) {
		case 3:
			step = step + 0.333333333f;
			break;
		case 4:
			step = step + 0.5f;
			break;
		case 5:
			step = step + 0.666666667f;
			break;
		}
		if (minus)
			step = 0.0f - step;
		return step;
	}

	// Turns a raw property value into a short display string for the given property tag
	public static String formatValue(Long tag, Long value) {
		// The starting text is the plain decimal value, and recognized tags replace it below. A
		// null tag or value throws NullPointerException on unboxing.
		String s = Long.toString(value);
		// Keeps only the low 32 bits, so a value of 0xFFFFFFFE becomes -2, which the table for
		// 0xd109 matches.
		int vi = value.intValue();
		
		// The int literal 0xFFFFFFFF equals -1, so this matches only a value of -1; a recognized
		// tag below may still overwrite the "?".
		if (value == 0xFFFFFFFF) s = "?";
		if (tag == 0xd105L) {
			switch (vi) {
				case 0 : s = "P"; break;
				case 1 : s = "Tv"; break;
				case 2 : s = "Av"; break;
				case 3 : s = "M"; break;
				case 4 : s = "B"; break;
				case 5 : s = "ADEP"; break;
				case 6 : s = "DEP"; break;
				case 7 : s = "REG"; break;
				case 8 : s = "LOCK"; break;
				case 9 : s = "AUTO"; break;
				case 10 : s = "NPORT"; break;
				case 11 : s = "SPRT"; break;
				case 12 : s = "PORT"; break;
				case 13 : s = "LAND"; break;
				case 14 : s = "CLOSE"; break;
				case 15 : s = "NFLSH"; break;
				case 19 : s = "CREAT"; break;
				case 20 : s = "VIDEO"; break;
				case 22 : s = "AUTO"; break;
				
				// Unlisted codes print as "?" plus the full decimal value, so 16 gives "?16".
				default : s = "?" + Long.toString(value); 
			}
		} else if (tag == 0xd106L) {
			switch (vi) {
				case 0 : s = "1"; break;
				case 1 : s = "C"; break;
				case 2 : s = "V"; break;
				case 4 : s = "CHS"; break;
				// Codes 1 and 5 both give "C", and codes 6 and 19 both give "1S".
				case 5 : s = "C"; break;
				case 6 : s = "1S"; break;
				case 7 : s = "T10C"; break;
				case 16 : s = "T10"; break;
				case 17 : s = "T2"; break;
				case 19 : s = "1S"; break;
				case 20 : s = "SC"; break;
				default : s = "?" + Long.toString(value); 
			}
		} else if (tag == 0xd103L) {
			switch (vi) {
				case 0 : s = "AUTO"; break;
				case 40 : s = "6"; break;
				case 48 : s = "12"; break;
				case 56 : s = "25"; break;
				case 64 : s = "50"; break;
				case 72 : s = "100"; break;
				case 75 : s = "125"; break;
				case 77 : s = "160"; break;
				case 80 : s = "200"; break;
				case 83 : s = "250"; break;
				case 85 : s = "320"; break;
				case 88 : s = "400"; break;
				case 91 : s = "500"; break;
				case 93 : s = "640"; break;
				case 96 : s = "800"; break;
				case 99 : s = "1000"; break;
				case 101 : s = "1250"; break;
				case 104 : s = "1600"; break;
				case 107 : s = "2000"; break;
				case 109 : s = "2500"; break;
				case 112 : s = "3200"; break;
				case 115 : s = "4000"; break;
				case 117 : s = "5000"; break;
				case 120 : s = "6400"; break;
				case 123 : s = "8000"; break;
				case 125 : s = "10000"; break;
				case 128 : s = "12800"; break;
				case 131 : s = "16000"; break;
				case 133 : s = "20000"; break;
				case 136 : s = "25600"; break;
				case 139 : s = "32000"; break;
				case 144 : s = "51200"; break;
				case 152 : s = "102400"; break;
				default : s = "?" + Long.toString(value); 
			}
			// The prefix is added after the switch, so code 0 gives "ISO AUTO" and an unlisted
			// code such as 30 gives "ISO ?30".
			s = "ISO " + s;
		} else if (tag == 0xd107L) {
			switch (vi) {
				case 1: s = "SPOT"; break;
				case 3: s = "EVAL"; break;
				case 4: s = "PART"; break;
				case 5: s = "CNTR"; break;
				default : s = "?" + Long.toString(value); 
			}
		} else if (tag == 0xd108) {
			switch (vi) {
				case 0 : s = "ONE"; break;
				case 1 : s = "AI-S"; break;
				case 2 : s = "AI-F"; break;
				case 3 : s = "MF"; break;
				case 96 : s = "R-MF"; break;
				case 97 : s = "MF"; break;
				case 98 : s = "AF"; break;
				case 99 : s = "AF-S"; break;
				default : s = "?" + Long.toString(value); 
			}
		}
		// Code 0 gives an empty string, and some neighbouring codes share a label: 12 and 13 both
		// give "1.2".
		if (tag == 0xd101L) {
			switch (vi) {
				case 0: s = ""; break;
				case 8: s = "1.0"; break;
				case 11: s = "1.1"; break;
				case 12: s = "1.2"; break;
				case 13: s = "1.2"; break;
				case 16: s = "1.4"; break;
				case 19: s = "1.6"; break;
				case 20: s = "1.8"; break;
				case 21: s = "1.8"; break;
				case 24: s = "2.0"; break;
				case 27: s = "2.2"; break;
				case 28: s = "2.5"; break;
				case 29: s = "2.5"; break;
				case 32: s = "2.8"; break;
				case 35: s = "3.2"; break;
				case 36: s = "3.5"; break;
				case 37: s = "3.5"; break;
				case 40: s = "4.0"; break;
				case 43: s = "4.5"; break;
				case 44: s = "4.5"; break;
				case 45: s = "5.0"; break;
				case 48: s = "5.6"; break;
				case 51: s = "6.3"; break;
				case 52: s = "6.7"; break;
				case 53: s = "7.1"; break;
				case 56: s = "8.0"; break;
				case 59: s = "9.0"; break;
				case 60: s = "9.5"; break;
				case 61: s = "10"; break;
				case 64: s = "11"; break;
				case 67: s = "13"; break;
				case 68: s = "13"; break;
				case 69: s = "14"; break;
				case 72: s = "16"; break;
				case 75: s = "18"; break;
				case 76: s = "19"; break;
				case 77: s = "20"; break;
				case 80: s = "22"; break;
				case 83: s = "25"; break;
				case 84: s = "27"; break;
				case 85: s = "29"; break;
				case 88: s = "32"; break;
				case 91: s = "36"; break;
				case 92: s = "38"; break;
				case 93: s = "40"; break;
				case 96: s = "45"; break;
				case 99: s = "51"; break;
				case 100: s = "54"; break;
				case 101: s = "57"; break;
				case 104: s = "64"; break;
				case 107: s = "72"; break;
				case 108: s = "76"; break;
				case 109: s = "80"; break;
				case 112: s = "91"; break;
				default : s = "?" + Long.toString(value); 
			}
		}
		// An escaped quote separates whole and tenth parts, so code 43 yields the text 3"2 and
		// code 16 yields 30"; from code 72 upward the labels are fractions such as 1/4.
		if (tag == 0xd102L) {
			switch (vi) {
				case 0: s = ""; break;
				case 12: s = "BULB"; break;
				case 16: s = "30\""; break;
				case 19: s = "25\""; break;
				case 20: s = "20\""; break;
				case 21: s = "20\""; break;
				case 24: s = "15\""; break;
				case 27: s = "13\""; break;
				case 28: s = "10\""; break;
				case 29: s = "10\""; break;
				case 32: s = "8\""; break;
				case 35: s = "6\""; break;
				case 36: s = "6\""; break;
				case 37: s = "5\""; break;
				case 40: s = "4\""; break;
				case 43: s = "3\"2"; break;
				case 44: s = "3\""; break;
				case 45: s = "2\"5"; break;
				case 48: s = "2\""; break;
				case 51: s = "1\"6"; break;
				case 52: s = "1\"5"; break;
				case 53: s = "1\"3"; break;
				case 56: s = "1\""; break;
				case 59: s = "0\"8"; break;
				case 60: s = "0\"7"; break;
				case 61: s = "0\"6"; break;
				case 64: s = "0\"5"; break;
				case 67: s = "0\"4"; break;
				case 68: s = "0\"3"; break;
				case 69: s = "0\"3"; break;
				case 72: s = "1/4"; break;
				case 75: s = "1/5"; break;
				case 76: s = "1/6"; break;
				case 77: s = "1/6"; break;
				case 80: s = "1/8"; break;
				case 83: s = "1/10"; break;
				case 84: s = "1/10"; break;
				case 85: s = "1/13"; break;
				case 88: s = "1/15"; break;
				case 91: s = "1/20"; break;
				case 92: s = "1/20"; break;
				case 93: s = "1/25"; break;
				case 96: s = "1/30"; break;
				case 99: s = "1/40"; break;
				case 100: s = "1/45"; break;
				case 101: s = "1/50"; break;
				case 104: s = "1/60"; break;
				case 107: s = "1/80"; break;
				case 108: s = "1/90"; break;
				case 109: s = "1/100"; break;
				case 112: s = "1/125"; break;
				case 115: s = "1/160"; break;
				case 116: s = "1/180"; break;
				case 117: s = "1/200"; break;
				case 120: s = "1/250"; break;
				case 123: s = "1/320"; break;
				case 124: s = "1/350"; break;
				case 125: s = "1/400"; break;
				case 128: s = "1/500"; break;
				case 131: s = "1/640"; break;
				case 132: s = "1/750"; break;
				case 133: s = "1/800"; break;
				case 136: s = "1/1000"; break;
				case 139: s = "1/1250"; break;
				case 140: s = "1/1500"; break;
				case 141: s = "1/1600"; break;
				case 144: s = "1/2000"; break;
				case 147: s = "1/2500"; break;
				case 148: s = "1/3000"; break;
				case 149: s = "1/3200"; break;
				case 152: s = "1/4000"; break;
				case 155: s = "1/5000"; break;
				case 156: s = "1/6000"; break;
				case 157: s = "1/6400"; break;
				case 160: s = "1/8000"; break;
				default : s = "?" + Long.toString(value); 
			}
		} else if ((tag == 0xd104L) || (tag == 0xd1dfL) || (tag == 0xd1d9L)) {
			switch (vi) {
				case 0 : s = "0"; break;
				case 3 : s = "+1/3"; break;
				case 4 : s = "+1/2"; break;
				case 5 : s = "+2/3"; break;
				case 8 : s = "+1"; break;
				case 11 : s = "+1 1/3"; break;
				case 12 : s = "+1 1/2"; break;
				case 13 : s = "+1 2/3"; break;
				case 16 : s = "+2"; break;
				case 19 : s = "+2 1/3"; break;
				case 20 : s = "+2 1/2"; break;
				case 21 : s = "+2 2/3"; break;
				case 24 : s = "+3"; break;
				case 232 : s = "-3"; break;
				case 235 : s = "-2 2/3"; break;
				case 236 : s = "-2 1/2"; break;
				case 237 : s = "-2 1/3"; break;
				case 240 : s = "-2"; break;
				case 243 : s = "-1 2/3"; break;
				case 244 : s = "-1 1/2"; break;
				case 245 : s = "-1 1/3"; break;
				case 248 : s = "-1"; break;
				case 251 : s = "-2/3"; break;
				case 252 : s = "-1/2"; break;
				case 253 : s = "-1/3"; break;
				default : 
					// Codes outside the table are decoded like decodeExposureStep, but as text
					// with no plus sign: 27 gives "3 1/3" and 229 gives "-3 1/3".
					boolean minus = false;
					if (vi >= 128) {
						minus = true;
						vi = 256 - vi;
					}
					int whole = vi / 8;
					int rest = vi % 8;
					s = String.valueOf(whole);
					if (minus) s = "-" + s;
					// Remainders other than 3, 4 and 5 add nothing, so code 26 prints just "3".
					switch (rest) {
						case 3:
							s = s + " 1/3";
							break;
						case 4:
							s = s + " 1/2";
							break;
						case 5:
							s = s + " 2/3";
							break;
					}
				}
			
		} else if (tag == 0xd109L) {
			switch (vi) {
				case -2 : s = "IMG-S"; break;
				case -1 : s = "IMG-C"; break;
				case 0 : s = "AWB"; break;
				case 1 : s = "DAY"; break;
				case 2 : s = "CLOUD"; break;
				case 3 : s = "TUNG"; break;
				case 4 : s = "FLUOR"; break;
				case 5 : s = "FLASH"; break;
				case 6 : s = "M1"; break;
				case 8 : s = "SHADE"; break;
				case 9 : s = "K"; break;
				case 10 : s = "PC1"; break;
				case 11 : s = "PC2"; break;
				case 12 : s = "PC3"; break;
				case 15 : s = "M2"; break;
				case 16 : s = "M3"; break;
				case 18 : s = "M4"; break;
				case 19 : s = "M5"; break;
				case 20 : s = "PC4"; break;
				case 21 : s = "PC5"; break;
				case 23 : s = "AWBW"; break;
				// Unlisted codes here print the bare number, without the "?" prefix used by the
				// other tables.
				default : s = Long.toString(value); 
			}
		} else if (tag == 0xd110L) {
			switch (vi) {
				// Codes 33 and 65 both print "1", as 34 and 66 print "2" and 35 and 67 print "3".
				case 33 : s = "1"; break;
				case 34 : s = "2"; break;
				case 35 : s = "3"; break;
				case 65 : s = "1"; break;
				case 66 : s = "2"; break;
				case 67 : s = "3"; break;
				case 129 : s = "S"; break;
				case 130 : s = "P"; break;
				case 131 : s = "L"; break;
				case 132 : s = "N"; break;
				case 133 : s = "F"; break;
				case 134 : s = "M"; break;
				case 135 : s = "A"; break;
				case 136 : s = "D"; break;
				default : s = "?" + Long.toString(value); 
			}
		} else if (tag == 0xd1baL) {
			switch (vi) {
				case 0 : s = "Quick"; break;
				case 1 : s = "Live"; break;
				case 2 : s = ":-)"; break;
				case 3 : s = "Zone"; break;
				default : s = "?" + Long.toString(value); 
			}
		} else if (tag == 0xd111L) {
			switch (vi) {
				case 0 : s = "LOW"; break;
				case 1 : s = "HALF"; break;
				case 2 : s = "HIGH"; break;
				case 3 : s = "FULL"; break;
				case 4 : s = "THREEQ"; break;
				default : s = "?" + Long.toString(value); 
			}
		} else if (tag == 0x1001L) {
			switch (vi) {
				// Only codes 1, 5 and 10 are known, so code 2 gives "?2".
				case 1 : s = "1x"; break;
				case 5 : s = "5x"; break;
				case 10 : s = "10x"; break;
				default : s = "?" + Long.toString(value); 
			}
		}
		if (tag == 0xd1c1) {
			// Only the low four bits select the label, so code 0x12 prints "strong"; the default
			// still shows the unmasked value, so 0x17 gives "?23".
			vi = vi & 0xF;
			switch (vi) {
				case 0 : s = "standard"; break;
				case 1 : s = "low"; break;
				case 2 : s = "strong"; break;
				case 3 : s = "disabled"; break;
				default : s = "?" + Long.toString(value); 
			}
		}
		
		// Codes 0 and -1 blank the text; any other code keeps the decimal text set at the start.
		if ((tag == 0xd10a) && ((vi == 0) || (vi == -1))) s = "";
		if (tag == 0xd1dc) {
			switch (vi) {
				// Code 0 reads "ON" and code 1 reads "OFF" for this tag.
				case 0 : s = "ON"; break;
				case 1 : s = "OFF"; break;
				case 2 : s = "AUTO"; break;
				default : s = "?" + Long.toString(value); 
			}
		}

		// The result is never null: tags with no branch return the decimal text, or "?" for -1.
		return s;
	}
}
