/*
 * Runs a single camera command on a background PipedStreamTask, streaming the command's data phase
 * into the task's piped output stream so a reader on another thread can consume it while the
 * transfer is still running.
 */
package eu.chainfire.libdslr;

class SyncCommandTask extends PipedStreamTask {
    final EosCamera eventSource;
    private final long requestId;

    SyncCommandTask(EosCamera owner, long requestId) {
        super();
        this.eventSource = owner;
        this.requestId = requestId;
    }

    /**
     * params[0] is the operation code actually sent, and the rest are its arguments, so at least
     * one is required. requestId appears only in log lines.
     */
    protected Integer runCommand(Long... params) {
        long[] args = new long[params.length - 1];
        for (int i = 0; i < args.length; i++) {
            args[i] = params[i + 1];
        }

        if (PtpDeviceDetector.debug) {
            PtpDeviceDetector.log("[SYNC] command start [" + String.valueOf(requestId) + "]");
        }
        // getLength() is passed as both the chunk length and the total, so the whole transfer is
        // one request starting at offset 0.
        Integer result = eventSource.connection.sendCommand((int)(long)params[0], args, null, 0, getLength(), getLength(), null, 0, true, true, getOutputStream());
        if (PtpDeviceDetector.debug) {
            PtpDeviceDetector.log("[SYNC] command complete [" + String.valueOf(requestId) + "]");
        }

        return result;
    }

    @Override
    protected Object work(Object... params) {
        return runCommand((Long[])params);
    }

    protected boolean succeeded(Integer result) {
        // A negative response means failure; zero or any positive count is accepted as success.
        return ((int)result >= 0);
    }

    @Override
    protected boolean accept(Object result) {
        return succeeded((Integer)result);
    }
}
