/*
 * Receives the licence check result. allow and dontAllow store the outcome in the activity's
 * static licensed flag; applicationError leaves the flag unchanged. In each case, if the activity
 * is not finishing, the licence checker is destroyed and cleared. A refusal then opens the app's
 * market page, finishes the activity, stops the PTP service and exits the process.
 */
package eu.chainfire.dslrcontroller;

import android.content.Intent;
import android.net.Uri;

import com.android.vending.licensing.LicenseCheckerCallback;

import eu.chainfire.libdslr.PTPService;

class LicenseCallback implements LicenseCheckerCallback {
    final LiveViewActivity activity;

    LicenseCallback(LiveViewActivity liveviewactivity)
    {
        super();
        activity = liveviewactivity;
    }

    public void allow()
    {
        LiveViewActivity.licensed = Boolean.valueOf(true);
        if(!activity.isFinishing() && activity.licenseChecker != null)
        {
            activity.licenseChecker.onDestroy();
            activity.licenseChecker = null;
        }
    }

    public void applicationError(com.android.vending.licensing.m code)
    {
        if(!activity.isFinishing() && activity.licenseChecker != null)
        {
            activity.licenseChecker.onDestroy();
            activity.licenseChecker = null;
        }
    }

    public void dontAllow()
    {
        LiveViewActivity.licensed = Boolean.valueOf(false);
        if(!activity.isFinishing())
        {
            if(activity.licenseChecker != null)
            {
                activity.licenseChecker.onDestroy();
                activity.licenseChecker = null;
            }
            try
            {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse("market://details?id=eu.chainfire.dslrcontroller"));
                activity.startActivity(intent);
                activity.finish();
                PTPService.stop(activity);
                // Exiting ends the whole process. An exception in any of these steps is swallowed,
                // and the app keeps running.
                System.exit(0);
            }
            catch(Exception exception) { }
        }
    }
}
