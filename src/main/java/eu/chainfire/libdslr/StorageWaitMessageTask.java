package eu.chainfire.libdslr;

class StorageWaitMessageTask implements Runnable {
    final ConnectTask owner;

    StorageWaitMessageTask(ConnectTask owner) {
        this.owner = owner;
    }

    public void run() {
        if (this.owner.camera != null) this.owner.camera.setMessage("Waiting for local storage ...");
    }
}
