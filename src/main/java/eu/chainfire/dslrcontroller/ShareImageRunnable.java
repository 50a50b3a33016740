package eu.chainfire.dslrcontroller;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * "Share image": sends the selected entry's JPEG; a camera JPEG is first resolved to its local file.
 */
class ShareImageRunnable implements Runnable {
    final ReviewActivity activity;

    ShareImageRunnable(ReviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        ReviewEntry e = activity.selectedItem;
        String path = (e.jpegFile != null) ? e.jpegFile.filenameLocation : activity.connection.service.transferImage(e.jpegMedia, null);
        if (path == null) return;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        activity.startActivity(Intent.createChooser(intent, "Share image"));
    }
}
