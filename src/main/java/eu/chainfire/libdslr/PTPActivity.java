package eu.chainfire.libdslr;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of every screen: binds PTPService, connects through ConnectTask, tracks the dialog on
 * screen and hands the session's events to the hooks the screens override.
 */
public abstract class PTPActivity extends ColorFilterActivity implements TaskCallback, BoolPredicate, ResultListener, TransferListener, FlagsListener, PropertyValueListener {
    public Handler handler = null;
    /** The service connection; its service field is the CameraBinder */
    public PtpServiceConnection connection = null;
    public Dialog currentDialog = null;
    /** Set before starting another app for a result, so the dialog on screen is kept */
    public boolean resultPending = false;
    /** Ids of the connected sessions */
    public List<Integer> sessionIds = new ArrayList<Integer>();
    /** While false, a finished connect attempt neither retries nor exits (the activity is gone) */
    boolean alive = true;
    private boolean connected = false;
    private ConnectTask connectTask = null;

    @Override
    protected SystemUiHelper createDelegate() {
        return new SystemUiHelper(this, SystemUiHelper.redFilter, SystemUiMode.LOW_PROFILE, true, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        connection = PTPService.startAndBind(this, handler, this::onServiceBound, null);
    }

    private void onServiceBound() {
        if (!alive || connection == null || connection.service == null) return;
        if (isConnectionRequired()) {
            connectTask = new ConnectTask(this);
            connectTask.connect(this, connection.service, handler, this, false, alive);
        } else {
            onReload();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resultPending = false;
    }

    @Override
    protected void onPause() {
        if (!resultPending && isFinishing()) dismissCurrentDialog(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        alive = false;
        if (connectTask != null) new CancelConnectRunnable(connectTask).run();
        dismissCurrentDialog(this);
        onCleanup();
        if (connection != null && connection.service != null) {
            connection.service.scheduleAutoShutdown(this, handler, 0);
        }
        PTPService.unbind(this, connection);
        connection = null;
        super.onDestroy();
    }

    /** Dismisses and forgets the dialog on screen */
    static void dismissCurrentDialog(PTPActivity activity) {
        if (activity.currentDialog != null) {
            try {
                activity.currentDialog.dismiss();
            } catch (Exception e) {
            }
            activity.currentDialog = null;
        }
    }

    public PtpServiceConnection getCameraFacade() {
        return connection;
    }

    public Handler getHandler() {
        return handler;
    }

    public boolean isConnected() {
        return connected && (connection != null) && (connection.service != null);
    }

    /** Screens that also work on local storage return false */
    public boolean isCameraRequired() {
        return true;
    }

    public boolean isConnectionRequired() {
        return true;
    }

    /** Shows the dialog and keeps it as the current one, replacing the previous */
    @Override
    public void showDialog(Dialog dialog) {
        dismissCurrentDialog(this);
        currentDialog = dialog;
        super.showDialog(dialog);
    }

    /** OK dialog; onDismiss (may be null) runs when it is closed */
    public void showMessage(String message, Runnable onDismiss) {
        Dialog dialog = createDialogBuilder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DismissDialogListener(this, onDismiss))
                .setOnCancelListener(new CancelDialogListener(this, onDismiss))
                .create();
        showDialog(dialog);
    }

    /** Starts this screen again with the same intent, which binds and connects anew */
    public void refresh() {
        startActivity(getIntent());
        overridePendingTransition(0, 0);
        finish();
        overridePendingTransition(0, 0);
    }

    // ---------------------------------------------------------------------------------------------
    // hooks for the screens
    // ---------------------------------------------------------------------------------------------

    /** The session with this id is connected; returns whether the screen can use it */
    public boolean onSessionOpened(int sessionId) {
        return isConnected();
    }

    /** Local storage is ready (screens that work without a camera) */
    public void onReload() {
    }

    protected void onCleanup() {
    }

    public void onObjectAdded(int sessionId, ObjectInfo objectInfo) {
    }

    public void onObjectRemoved(int sessionId, long handle) {
    }

    public void onObjectInfo(int sessionId, ObjectInfo objectInfo) {
    }

    public void onObjectAvailable(int sessionId, boolean hasImage, boolean hasThumbnail) {
    }

    public void onObjectSize(int sessionId, long size) {
    }

    public void onPropertyChanged(int sessionId, long code) {
    }

    public void onOperationComplete(int sessionId, long operation) {
    }

    public void onStatusChanged(int sessionId, boolean free, boolean slave) {
    }

    public void onCaptureStateChanged(int sessionId, boolean active, boolean failed) {
    }

    /** A camera property event: code, value and the number of values it may take */
    public void onPropertyEvent(int sessionId, long code, long value, int count) {
    }

    /** Progress of a transfer to the phone, shown in a progress dialog when show is set */
    public void onTransferStart(int sessionId, boolean show, int max, String filename) {
        if (!show) return;
        android.app.ProgressDialog progress = createProgressDialog(this);
        progress.setMessage("Transferring " + filename + " ...");
        progress.setProgressStyle(android.app.ProgressDialog.STYLE_HORIZONTAL);
        progress.setMax(max);
        progress.setCancelable(false);
        showDialog(progress);
    }

    public void onTransferProgress(int sessionId, boolean show, int max, int progress) {
        if (show && (currentDialog instanceof android.app.ProgressDialog)) {
            ((android.app.ProgressDialog)currentDialog).setProgress(progress);
        }
    }

    public void onDecodeStart(int sessionId, boolean show) {
        if (show && (currentDialog instanceof android.app.ProgressDialog)) {
            ((android.app.ProgressDialog)currentDialog).setMessage("Decoding ...");
        }
    }

    // ---------------------------------------------------------------------------------------------
    // session events
    // ---------------------------------------------------------------------------------------------

    /** Connected */
    @Override
    public void onConnected(int sessionId) {
        if (!alive || connection == null || connection.service == null) return;
        if (sessionIds.contains(sessionId)) return;
        CameraBinder binder = connection.service;
        binder.selectCamera(sessionId);
        binder.cancelAutoShutdown(this);
        sessionIds.add(sessionId);
        connected = true;
        binder.addListener(sessionId, handler, (BoolPredicate)this);
        binder.addListener(sessionId, handler, (ResultListener)this);
        binder.addListener(sessionId, handler, (TransferListener)this);
        binder.addListener(sessionId, handler, (FlagsListener)this);
        binder.addListener(sessionId, handler, (PropertyValueListener)this);
        onSessionOpened(sessionId);
    }

    /** The connection could not be opened */
    @Override
    public void onConnectFailed(int sessionId) {
        if (!alive) return;
        showMessage("Could not connect to the camera.", isCameraRequired() ? new FinishAndExitRunnable(this, this) : null);
    }

    /** A camera answered that is not the registered one; ConnectTask asks what to do */
    @Override
    public void onRegistrationRequired(int sessionId) {
    }

    /** The session was closed */
    @Override
    public boolean test(int sessionId, boolean retry) {
        if (!alive || !connected) return false;
        connected = false;
        sessionIds.remove(Integer.valueOf(sessionId));
        showMessage("The camera has been disconnected.", new RefreshActivityRunnable(this));
        return true;
    }

    @Override
    public void onResult(int sessionId, ObjectInfo obj) {
        onObjectAdded(sessionId, obj);
    }

    @Override
    public void onLongValue(int sessionId, long value) {
        onObjectRemoved(sessionId, value);
    }

    @Override
    public void onMessageReset(int sessionId, boolean storing) {
        onDecodeStart(sessionId, storing);
    }

    @Override
    public void onProgress(int sessionId, boolean storing, int total, int progress) {
        onTransferProgress(sessionId, storing, total, progress);
    }

    @Override
    public void onMessage(int sessionId, boolean storing, int total, String message) {
        onTransferStart(sessionId, storing, total, message);
    }

    @Override
    public void onFlagsChanged(int sessionId, boolean active, boolean failed) {
        onCaptureStateChanged(sessionId, active, failed);
    }

    @Override
    public void onPropertyValue(int sessionId, long code, long value, int count) {
        onPropertyEvent(sessionId, code, value, count);
    }
}
