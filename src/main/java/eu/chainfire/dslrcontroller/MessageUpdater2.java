package eu.chainfire.dslrcontroller;

/**
 * Must run on the UI thread after onStart has bound messageText.
 */
class MessageUpdater2 implements Runnable {
    final TimeLapseController owner;
    private final String message;
    MessageUpdater2(TimeLapseController owner, String message) {
        this.owner = owner;
        this.message = message;
    }

    @Override
    public void run() {
        owner.messageText.setText(message);
    }
};
