package eu.chainfire.dslrcontroller;

import android.app.ProgressDialog;

import eu.chainfire.libdslr.OperationCallback;

class GalleryProgressListener
implements OperationCallback {
    final SettingItem owner;
    private final ProgressDialog dialog;
    private final boolean isAdding;

    GalleryProgressListener(SettingItem settingItem, ProgressDialog progressDialog, boolean adding) {
        this.owner = settingItem;
        this.dialog = progressDialog;
        this.isAdding = adding;
    }

    /**
     * Progress 0 sets up and shows the dialog with max total, and reaching total dismisses it. Values
     * above total are ignored. Adding shows a horizontal bar; removing shows an indeterminate
     * spinner.
     */
    @Override
    public void onProgress(int done, int total) {
        if (done == 0) {
            this.dialog.setTitle(null);
            this.dialog.setMessage(this.isAdding ? "Adding images to gallery ..." : "Removing images from gallery ...");
            this.dialog.setCancelable(false);
            this.dialog.setIndeterminate(this.isAdding ^ true);
            this.dialog.setProgressStyle(this.isAdding ? ProgressDialog.STYLE_HORIZONTAL : ProgressDialog.STYLE_SPINNER);
            this.dialog.setMax(total);
            this.dialog.setProgress(0);
            this.owner.showDialog(this.dialog);
            this.dialog.setCanceledOnTouchOutside(false);
        } else if (done == total) {
            this.dialog.dismiss();
        } else if (done < total) {
            this.dialog.setProgress(done);
        }
    }
}
