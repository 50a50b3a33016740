/*
 * Runnable that sets the owner's messageText to a fixed string; showMessage posts one per message
 * through runOnUiThread.
 */
package eu.chainfire.dslrcontroller;

class MessageTextUpdater implements Runnable {
    final TimeLapseController owner;
    private final String message;
    MessageTextUpdater(TimeLapseController owner, String message) {
        this.owner = owner;
        this.message = message;
    }

    @Override
    public void run() {
        owner.messageText.setText(message);
    }
};
