/*
 * Puts the connected camera into WiFi passthrough mode once a PTP session opens, then keeps a
 * ConnectionPollTask running against the camera service. Close and Back both go through
 * ShutdownTask. If enabling passthrough fails, a message is shown and the activity exits. Exiting
 * relaunches the intent passed in "restoreactivity", when there is one, and finishes with
 * transitions suppressed.
 */
package eu.chainfire.dslrcontroller;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import eu.chainfire.libdslr.ObjectInfo;
import eu.chainfire.libdslr.PTPActivity;

public class WiFiPassthroughActivity extends PTPActivity {
    private Handler handler = new Handler();
    private Intent restoreIntent = null;
    /**
     * Package-visible so helper classes can use the same title.
     */
    static final String dialogTitle = "WiFi Passthrough";

    /**
     * Looked up in onCreate and left package-visible for the polling and shutdown helpers.
     */
    TextView caption = null;
    ConnectionPollTask connectionTask = null;

    public static Intent createLaunchIntent(Intent intent) {
        Intent launchIntent = new Intent();

        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        launchIntent.setAction("android.intent.action.MAIN");
        launchIntent.addCategory("android.intent.category.LAUNCHER");
        launchIntent.setComponent(new ComponentName("eu.chainfire.dslrcontroller", "eu.chainfire.dslrcontroller.WiFiPassthroughActivity"));

        launchIntent.putExtra("showcopyright", false);
        launchIntent.putExtra("restoreactivity", intent);

        return launchIntent;
    }

    public void onCloseClick(View v) {
        shutdown();
    }

    private void shutdown() {
        // Needs an open connection, because connection.service is read here. Close and Back both
        // route here.
        new ShutdownTask(this).start(this, connection.service);
    }

    @Override
    public void onOperationComplete(int rc, long operation) {
    }

    @Override
    public void onStatusChanged(int rc, boolean free, boolean slave) {
    }

    /**
     * Package-visible so the runnables and tasks can exit with the same restore behaviour.
     */
    final void exitWithRestore() {
        if (restoreIntent != null) {
            startActivity(restoreIntent);
            overridePendingTransition(0, 0);
        }
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean onSessionOpened(int sessionId) {
        boolean res = super.onSessionOpened(sessionId);

        if (res) {
            // The shooting mode is reset before passthrough is enabled. Polling starts only if
            // enabling succeeds; otherwise the message runs ExitWithRestoreRunnable.
            connection.service.clearCallback();
            // Passthrough is requested with the two trailing arguments set to 0.
            if (connection.service.setPassthrough(true, 0, 0)) {
                connectionTask = new ConnectionPollTask(this);
                connectionTask.start(this, handler, connection.service);
            } else {
                showMessage("Could not enable passthrough mode.", new ExitWithRestoreRunnable(this));
            }
        }

        return res;
    }

    @Override
    public void onBackPressed() {
        // Back runs the full shutdown instead of just finishing.
        shutdown();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The window feature and flags are set before super.onCreate and setContentView, because
        // window features must be requested before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        overridePendingTransition(0, 0);

        super.onCreate(savedInstanceState);

        if ((this.getIntent() != null) && (this.getIntent().getExtras() != null)) {
            if (this.getIntent().getExtras().containsKey("restoreactivity")) { restoreIntent = (Intent)this.getIntent().getExtras().getParcelable("restoreactivity"); }
        }

        setContentView(R.layout.activity_wifi_passthrough);

        caption = (TextView)findViewById(R.id.wp_caption);
    }

    @Override
    public void onObjectInfo(int rc, ObjectInfo oi) {
    }
}
