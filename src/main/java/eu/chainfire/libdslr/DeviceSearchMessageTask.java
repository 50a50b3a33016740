/*
 * Runnable that sets the owning ConnectTask's progress dialog text to the device-search message,
 * and does nothing when there is no dialog.
 */
package eu.chainfire.libdslr;

class DeviceSearchMessageTask implements Runnable {
    final ConnectTask owner;

    DeviceSearchMessageTask(ConnectTask owner) {
        this.owner = owner;
    }

    public void run() {
        if (this.owner.progressDialog != null) this.owner.progressDialog.setMessage("Searching for devices ...");
    }
}
