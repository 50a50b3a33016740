/*
 * Broadcast receiver that mirrors the WiFi radio state onto the owning PtpIpServer: on each
 * state-change broadcast carrying a state extra, it has the owner hold its WiFi locks exactly when
 * the new state is enabled.
 */
package eu.chainfire.libdslr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

/**
 * Listens for WIFI state changes
 */
class WifiStateReceiver extends BroadcastReceiver {
    final private PtpIpServer owner;
    
    WifiStateReceiver(PtpIpServer owner) {
        this.owner = owner;
    }
    
    @Override 
    public void onReceive(Context context, Intent intent) { 
        String action = intent.getAction();
        
        // Other actions are ignored, a missing state extra leaves the locks as they are, and
        // transitional states such as enabling count as not enabled.
        if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            // WiFi state changed
            if ((intent.getExtras() != null) && intent.getExtras().containsKey(WifiManager.EXTRA_WIFI_STATE)) {
                owner.setWifiLocksHeld(
                        intent.getIntExtra(
                                WifiManager.EXTRA_WIFI_STATE, 
                                WifiManager.WIFI_STATE_DISABLED
                                ) == WifiManager.WIFI_STATE_ENABLED);
            }
        }
    }
    
}
