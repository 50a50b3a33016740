/*
 * Receives one integer chosen in a value input, such as an hhmm start time.
 */
package eu.chainfire.dslrcontroller;

interface ValueCallback {
	void onValueSelected(int value);
}
