// Stand-in for the licence library's callback interface (com.android.vending.licensing, 2010
// edition). The licence server is not rebuilt here; see LicenseChecker.
package com.android.vending.licensing;

public interface LicenseCheckerCallback {
    public void allow();

    public void dontAllow();

    public void applicationError(m errorCode);
}
