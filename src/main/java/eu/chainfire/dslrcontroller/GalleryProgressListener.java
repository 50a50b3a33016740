package eu.chainfire.dslrcontroller;

import android.app.ProgressDialog;

import eu.chainfire.libdslr.OperationCallback;

class GalleryProgressListener
implements OperationCallback {
    final SettingItem owner;
    private final ProgressDialog dialog;
    private final boolean isAdding;

    GalleryProgressListener(SettingItem settingItem, ProgressDialog progressDialog, boolean bl) {
        this.owner = settingItem;
        this.dialog = progressDialog;
        this.isAdding = bl;
    }

    /**
     * Progress 0 sets up and shows the dialog with max n2, and reaching n2 dismisses it. Values
     * above n2 are ignored. Adding shows a horizontal bar; removing shows an indeterminate
     * spinner.
     */
    @Override
    public void onProgress(int n, int n2) {
        if (n == 0) {
            this.dialog.setTitle(null);
            this.dialog.setMessage(this.isAdding ? "Adding images to gallery ..." : "Removing images from gallery ...");
            this.dialog.setCancelable(false);
            this.dialog.setIndeterminate(this.isAdding ^ true);
            this.dialog.setProgressStyle(this.isAdding ? 1 : 0);
            this.dialog.setMax(n2);
            this.dialog.setProgress(0);
            this.owner.showDialog(this.dialog);
            this.dialog.setCanceledOnTouchOutside(false);
        } else if (n == n2) {
            this.dialog.dismiss();
        } else if (n < n2) {
            this.dialog.setProgress(n);
        }
    }
}
