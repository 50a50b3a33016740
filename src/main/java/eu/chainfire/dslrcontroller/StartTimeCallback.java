/*
 * Forwards the value chosen in the start-time input to the owner's activity as the capture start
 * time.
 */
package eu.chainfire.dslrcontroller;

class StartTimeCallback implements ValueCallback {
    final StartTimeDialogListener owner;

    StartTimeCallback(StartTimeDialogListener owner) {
        this.owner = owner;
    }

    @Override
    public void onValueSelected(int value) {
        owner.activity.startCapture(value);
    }
}
