package eu.chainfire.libdslr;

class WifiMessageRunnable implements Runnable  {
    final ConnectTask owner;

    WifiMessageRunnable(ConnectTask owner) {
        this.owner = owner;
    }

    public void run() {
        if (this.owner.camera != null) this.owner.camera.setMessage("Enabling Wi-Fi ...");
    }
}
