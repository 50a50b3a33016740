// Stand-in for the licence library's checker. There is no licence server and no key, so every
// check is refused: checkAccess answers dontAllow() on the main thread. Nothing lets a start pass
// it; tests and runs begin behind the check by setting LiveViewActivity.licensed themselves.
package com.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    private Handler handler;

    public LicenseChecker(Context context) {
        handler = new Handler(Looper.getMainLooper());
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        if (handler != null) handler.post(callback::dontAllow);
    }

    /** After this no pending answer is delivered */
    public void onDestroy() {
        if (handler != null) handler.removeCallbacksAndMessages(null);
        handler = null;
    }
}
