package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;
import android.content.Intent;

import eu.chainfire.libdslr.StorageVolume;

class LaunchItemListener implements DialogInterface.OnClickListener {
    final ReviewActivity activity;
    private final StorageVolume[] entries;
    
    LaunchItemListener(ReviewActivity activity, StorageVolume[] entries) {
        this.activity = activity;
        this.entries = entries;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // This activity finishes before a fresh one opens on the chosen storage volume.
        activity.finish();
        Intent intent = ReviewActivity.createLaunchIntent(0, false, true, 0, entries[which], activity.restoreIntent);
        // The "fromlauncher" extra is added only when showsCopyright() is true.
        if (activity.showsCopyright()) intent.putExtra("fromlauncher", true);
        activity.startActivity(intent);
    }
}
