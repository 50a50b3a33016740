package eu.chainfire.libdslr;

import android.content.Context;
import android.content.Intent;

import java.io.OutputStream;

/**
 * Base class for a PTP camera connection.
 * Subclasses implement the actual transport.
 */
public abstract class DslrCamera {
    protected int handle = 0;
    protected FailureListener errorListener = null;
    protected boolean failed = false; 
    protected volatile boolean connected = false;
    protected PtpDevice session = null;
    protected EosCamera deviceState = null;
    protected TransferProgressListener logListener = null;
    protected int listenerCount = 0;
    protected String lastMessage = null;
    protected ConnectionType connectionType = ConnectionType.USB;
    /**
     * Both fields are volatile but are changed only inside synchronized methods.
     */
    private volatile long counter = 0;
    /**
     * This value is what resetCounter returns; setPtpSessionId replaces it.
     */
    private volatile long ptpSessionId = 1; 

    /**
     * Sends a PTP command with a single parameter to the camera
     * 
     * @param command PTP Command to send
     * @param param1 Parameter 1
     * @return 0 on success, otherwise PTP error code
     */
    public int sendCommand(int command, long param1) {
        return sendCommand(command, param1, null, 0);
    }    
    
    /**
     * Sends a PTP command with a single parameter (-1L for none) to the camera and receives its reply data
     * 
     * @param command PTP Command to send
     * @param param1 Parameter 1
     * @param responseBuffer Reply data (or null if none)
     * @param responseBufferLength Max byte length of responseBuffer, or 0 if none
     * @return 0 on success, otherwise PTP error code
     */
    public int sendCommand(int command, long param1, byte[] responseBuffer, int responseBufferLength) {
        // -1L is the "no parameter" marker and becomes a null parameter array. A real parameter of
        // -1 therefore cannot be sent through this method.
        return sendCommand(command, (param1 == -1L ? null : new long[] { param1 }), responseBuffer, responseBufferLength, null, 0);
    }

    /**
     * Executes a PTP command and return result when finished.
     * 
     * @param commandCode Command to execute
     * @param optionalParameters Array of parameters
     * @param responseBuffer Byte array to receive response to, null if none
     * @param responseBufferOffset Byte offset into responseBuffer
     * @param responseBufferLength Length to receive to responseBuffer
     * @param totalLength Length of the whole reply this part belongs to (0 for responseBufferLength)
     * @param commandData Byte array to send to device, null if none
     * @param commandDataLength Length to send from commandData
     * @param expectResponseData Expect data from device (receive to responseBuffer)
     * @param expectResponse Expect a PTP response structure as reply
     * @param outputStream Receive replies directly to here
     * @return 0 on success, otherwise PTP error code
     */
    public int sendCommand(int commandCode, long[] optionalParameters, byte[] responseBuffer, int responseBufferOffset, int responseBufferLength, int totalLength, byte[] commandData, int commandDataLength, boolean expectResponseData, boolean expectResponse, OutputStream outputStream) {
        // This path uses no ring buffer, and -1L takes the next transaction id.
        return execute(commandCode, optionalParameters, responseBuffer, responseBufferOffset, responseBufferLength, totalLength, commandData, commandDataLength, expectResponseData, expectResponse, outputStream, null, -1L);
    }
    
    /**
     * Executes a PTP command and return result when finished.
     * 
     * @param commandCode Command to execute
     * @param optionalParameters Array of parameters
     * @param responseBuffer Byte array to receive response to, null if none
     * @param responseBufferOffset Byte offset into responseBuffer
     * @param responseBufferLength Length to receive to responseBuffer
     * @param totalLength Length of the whole reply this part belongs to (0 for responseBufferLength)
     * @param commandData Byte array to send to device, null if none
     * @param commandDataLength Length to send from commandData
     * @param expectResponseData Expect data from device (receive to responseBuffer)
     * @param expectResponse Expect a PTP response structure as reply
     * @param outputStream Receive replies directly to here
     * @param ringBuffer Receive replies directly to here
     * @param transactionId Transaction id for the ringBuffer data header (-1L for the next one)
     * @return 0 on success, otherwise PTP error code
     */
    public abstract int execute(int commandCode, long[] optionalParameters, byte[] responseBuffer, int responseBufferOffset, int responseBufferLength, int totalLength, byte[] commandData, int commandDataLength, boolean expectResponseData, boolean expectResponse, OutputStream outputStream, RingBufferOutputStream ringBuffer, long transactionId);

    /**
     * Sends a PTP command to the camera
     * 
     * @param command PTP Command to send
     * @param params Parameters (or null if none)
     * @param responseBuffer Reply data (or null if none)
     * @param responseBufferLength Max byte length of responseBuffer, or 0 if none
     * @param commandData Command data (or null if none)
     * @param commandDataLength Byte length of commandData
     * @return 0 on success, otherwise PTP error code
     */
    public int sendCommand(int command, long[] params, byte[] responseBuffer, int responseBufferLength, byte[] commandData, int commandDataLength) {
        // This expects both response data and a PTP response.
        return sendCommand(command, params, responseBuffer, responseBufferLength, commandData, commandDataLength, true, true);
    }    
    
    /**
     * Sends a PTP command to the camera
     * 
     * @param command PTP Command to send
     * @param params Parameters (or null if none)
     * @param responseBuffer Reply data (or null if none)
     * @param responseBufferLength Max byte length of responseBuffer, or 0 if none
     * @param commandData Command data (or null if none)
     * @param commandDataLength Byte length of commandData
     * @param readData Non-parsed, raw data expected
     * @param readPTPStatus Non-parsed, raw PTP error code expected
     * @return 0 on success, otherwise PTP error code
     */
    public int sendCommand(int command, long[] params, byte[] responseBuffer, int responseBufferLength, byte[] commandData, int commandDataLength, boolean readData, boolean readPTPStatus) {
        // Both offsets are 0 and no output stream is used.
        return sendCommand(command, params, responseBuffer, 0, responseBufferLength, 0, commandData, commandDataLength, readData, readPTPStatus, null);
    }
    
    /**
     * Connect to the device.
     * Implemented by DslrCamera subclasses.
     * 
     * @return TRUE on success, otherwise FALSE.
     */
    public abstract boolean connect();

    /**
     * Connect to the device.
     * Implemented by DslrCamera subclasses.
     * 
     * @param context Android context
     * @return TRUE on success, otherwise FALSE.
     */
    public abstract boolean connect(Context context);
    
    /**
     * Connect to the device.
     * Implemented by DslrCamera subclasses.
     * 
     * @param context Android context
     * @param permissionIntent Intent to send when the user grants access to the device
     * @param preferActivity Send permissionIntent to an activity
     * @param preferBroadcast Send permissionIntent as a broadcast
     * @return TRUE on success, otherwise FALSE.
     */
    public abstract boolean connect(Context context, Intent permissionIntent, boolean preferActivity, boolean preferBroadcast);

    /**
     * Initialized the device.
     * 
     * Note: This is not synchronized, calling functions must do so
     * 
     * @param context The calling context
     * @param propertyListener Listener for property value changes, or null if not needed
     * @param eventListener Listener for event data, or null if not needed
     * @param objectListener Listener for property and object changes, or null if not needed
     * @param errorListener Listener for errors, or null if not needed
     * @param focusListener Listener for value changes, or null if not needed
     * @param logListener Listener for log information, or null if not needed
     * @param transferListener Listener for file events, or null if not needed
     * @return true on success (connected), otherwise false
     */
    public boolean initDevice(Context context, PropertyChangeListener propertyListener, DataListener eventListener, ObjectListener objectListener, FailureListener errorListener, ChangeListener focusListener, TransferProgressListener logListener, FileListener transferListener) {
        if (PtpDeviceDetector.debug) PtpDeviceDetector.log("initDevice");
        
        try {
            boolean open = false;
            
            if (PtpDeviceDetector.debug) PtpDeviceDetector.log("initDevice/Open");
            
            // The error listener is stored before connect, so a failed connect reports to this
            // listener. A new attempt starts clear of an earlier link's failure.
            this.errorListener = errorListener;
            failed = false;
            
            if (connect(context)) {
                // The session is created only after connect succeeds.
                session = new PtpDevice(this);
                deviceState = session.getEventSource();
                if (PtpDeviceDetector.debug) PtpDeviceDetector.log("Opening session ...");
                open = session.openSession();
                // When openSession returns false, no failure is notified; the method falls through
                // and clears the session.
                if (open) {
                    // Listeners, including logListener, are stored only when the session has an
                    // event source. They are attached before initProperties runs.
                    if (deviceState != null) {
                        deviceState.propertyListener = propertyListener;
                        deviceState.eventListener = eventListener;
                        deviceState.objectListener = objectListener;
                        deviceState.focusListener = focusListener;
                        this.logListener = logListener;
                        deviceState.transferListener = transferListener;
                        
                        deviceState.initProperties();
                    }
                    
                    return true;
                }
            } else {
                notifyFailure();
            }            
        } catch (Exception e) {
            if (PtpDeviceDetector.debug) PtpDeviceDetector.log("initDevice/ERROR");
            PtpDeviceDetector.logException(e);
            notifyFailure();
        }

        // Every failure path ends here, so getSession and getDeviceState return null after any
        // failure, and a connection that was opened is released again.
        releaseDevice();
        session = null;
        deviceState = null;
        return false;
    }
    
    /**
     * Sends a PTP command without parameters or data to the camera
     * 
     * @param command PTP Command to send
     * @return 0 on success, otherwise PTP error code
     */
    public int sendSimpleCommand(int command) {
        return sendCommand(command, -1L, null, 0);
    }
    
    /**
     * Closes the device and then reinitializes the last set of listeners
     * 
     * @param context The calling context
     */
    public void reinitDevice(Context context) {
        if (PtpDeviceDetector.debug) PtpDeviceDetector.log("reinitDevice");
        
        // This assumes deviceState is non-null. Each listener is saved and then detached from the
        // old state before initDevice attaches it again.
        PropertyChangeListener propertyListener = deviceState.propertyListener;
        deviceState.propertyListener = null;

        DataListener eventListener = deviceState.eventListener;
        deviceState.eventListener = null;

        ObjectListener objectListener = deviceState.objectListener;
        deviceState.objectListener = null;

        // logListener is not detached; the current one is passed on unchanged.
        FailureListener errorListener = this.errorListener;
        this.errorListener = null;

        ChangeListener focusListener = deviceState.focusListener;
        deviceState.focusListener = null;

        FileListener transferListener = deviceState.transferListener;
        deviceState.transferListener = null;
 
        // The open session is closed (CloseSession), so initDevice can open a new one.
        if (session != null) sendSimpleCommand(4099);
        
        deviceState = null;
        session = null;

        initDevice(context, propertyListener, eventListener, objectListener, errorListener, focusListener, logListener, transferListener);
    }    

    /**
     * Verify the connection with the camera is open
     * 
     * @return True if open
     */
    public abstract boolean isOpen();

    /**
     * Verify the connection can take commands
     * 
     * @return True if ready
     */
    public boolean isReady() {
        return isOpen();
    }
    
    /**
     * Get next transaction id
     * 
     * @return ID
     */
    public synchronized long nextCount() {
        // The value is returned before the increment, so the first call after a reset returns 0.
        return counter++;
    }
    
    /**
     * Reset transaction id
     * 
     * @return Current ptpSessionId
     */
    public synchronized long resetCounter() {
        // This returns ptpSessionId, not the old counter value.
        counter = 0;
        return ptpSessionId;
    }

    /**
     * Retrieve the internal connection handle, for platform-specific use
     * 
     * @return Internal connection handle
     */
    public int getHandle() {
        return handle;
    }
    
    /**
     * Retrieve the name of the connected device. Implemented by DslrCamera subclasses.
     * 
     * @return Device name
     */
    public abstract String getDeviceName();

    /**
     * Retrieves the connection type.
     * 
     * @return Connection type
     */
    public ConnectionType getType() {
        return connectionType;
    }

    /**
     * Get the PTPDevice session for this connection
     * 
     * @return Session or null if not open
     */
    public PtpDevice getSession() {
        return session;
    }
    
    /**
     * Get the PTPDeviceState for this connection
     * 
     * @return DeviceState or null if not open
     */
    public EosCamera getDeviceState() {
        return deviceState;
    }
    
    /**
     * Releases the device. Implemented by DslrCamera subclasses.
     * 
     * @return TRUE on success, otherwise FALSE.
     */
    public abstract boolean releaseDevice();
    
    /**
     * Closes the device and disposes of the relevant listeners
     */
    public void doneDevice() {
        if (PtpDeviceDetector.debug) PtpDeviceDetector.log("doneDevice");
        
        // The connection type is handed to the device state before the device is released.
        if (deviceState != null) deviceState.disconnect(connectionType);
        // The session is closed (CloseSession) before the transport is released.
        if (session != null) sendSimpleCommand(4099);
        releaseDevice();
        
        // References are dropped whatever releaseDevice returns.
        deviceState = null;
        session = null;
    }
    
    /**
     * Notify listener of failure
     */
    protected void notifyFailure() {
        // The flag is set before the listener runs; initDevice clears it.
        failed = true; 
        if (errorListener != null) errorListener.onFailure(handle);        
    }
    
    /**
     * Passes the current message to the log listener (if set)
     */
    protected void notifyMessage(int total) {
        // Log callbacks are sent only while at least one progress watcher is registered.
        if (logListener != null && listenerCount > 0) logListener.onMessage(handle, total, lastMessage);
    }
    
    /**
     * Notifies the log listener (if set), that there has been progress
     */
    protected void notifyProgress(int total, int progress) {
        if (logListener != null && listenerCount > 0) logListener.onProgress(handle, total, progress);
    }
    
    /**
     * Resets the log listener (if set) and clears the message
     */
    protected void resetMessage() {
        if (logListener != null && listenerCount > 0) logListener.onMessageReset(handle);
        // The message is cleared after the reset callback has been sent.
        setMessage(null);
    }
    
    /**
     * Sets the log message
     */
    public void setMessage(String message) {
        lastMessage = message;
    }
    
    /**
     * Updates the amount of listeners watching progress
     * 
     * @param add True to add, false to subtract
     */
    public void updateListenerCount(boolean add) {
        // Each add should be paired with a subtract. While the count is zero or below, the notify
        // methods send nothing.
        listenerCount += (add ? 1 : -1);
    }    

    /**
     * Sets the session id that OpenSession sends.
     */
    protected synchronized void setPtpSessionId(long id) {
        ptpSessionId = id;
    }
}
