/*
 * Runnable that sets the owning ConnectTask's progress dialog text to the Wi-Fi enabling message,
 * and does nothing when there is no dialog.
 */
package eu.chainfire.libdslr;

class WifiMessageRunnable implements Runnable  {
    final ConnectTask owner;

    WifiMessageRunnable(ConnectTask owner) {
        this.owner = owner;
    }

    public void run() {
        if (this.owner.progressDialog != null) this.owner.progressDialog.setMessage("Enabling Wi-Fi ...");
    }
}
