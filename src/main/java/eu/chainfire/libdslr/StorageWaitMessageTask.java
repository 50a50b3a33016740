/*
 * Runnable that sets the owning ConnectTask's progress dialog text to the local-storage wait
 * message, and does nothing when there is no dialog.
 */
package eu.chainfire.libdslr;

class StorageWaitMessageTask implements Runnable {
    final ConnectTask owner;

    StorageWaitMessageTask(ConnectTask owner) {
        this.owner = owner;
    }

    public void run() {
        if (this.owner.progressDialog != null) this.owner.progressDialog.setMessage("Waiting for local storage ...");
    }
}
