/*
 * Short-lived entry activity. On creation it broadcasts that a camera was attached, then starts
 * this app's LaunchFromAttached activity with showcopyright set and finishes itself. Transition
 * animations are suppressed both ways.
 */
package eu.chainfire.libdslr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PTPAttachedActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // broadcast that a camera was attached
        PTPService.notifyConnected(this);
        
        // launch actual activity (without animation)
        Intent launchintent = new Intent();
        // The action is prefixed with the package name, so the intent resolves only to an activity
        // that declares this package-specific action.
        launchintent.setAction(getPackageName() + ".LaunchFromAttached");
        launchintent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        launchintent.addCategory(Intent.CATEGORY_DEFAULT);
        launchintent.putExtra("showcopyright", true);
        this.startActivity(launchintent);
        // overridePendingTransition is called after both startActivity and finish, so neither the
        // launch nor the close animates.
        overridePendingTransition(0, 0);
        finish();
        overridePendingTransition(0, 0);
    }
}
