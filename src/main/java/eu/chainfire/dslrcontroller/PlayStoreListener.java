package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * "Yes" on the video player prompt: opens the Play Store page of MX Player.
 */
class PlayStoreListener implements DialogInterface.OnClickListener {
    final ReviewActivity activity;

    PlayStoreListener(ReviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mxtech.videoplayer.ad")));
        } catch (Exception e) {
        }
    }
}
