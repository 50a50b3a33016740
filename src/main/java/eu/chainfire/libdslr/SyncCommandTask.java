package eu.chainfire.libdslr;

class SyncCommandTask extends PipedStreamTask {
    final EosCamera eventSource;
    private final long commandCode;

    SyncCommandTask(EosCamera owner, long commandCode) {
        super();
        this.eventSource = owner;
        this.commandCode = commandCode;
    }

    /**
     * params[0] is the operation code actually sent, and the rest are its arguments, so at least
     * one is required. commandCode appears only in log lines.
     */
    protected Integer runCommand(Long... params) {
        long[] args = new long[params.length - 1];
        for (int i = 0; i < args.length; i++) {
            args[i] = params[i + 1];
        }

        if (PtpDeviceDetector.debug) {
            PtpDeviceDetector.log("[SYNC] command start [" + String.valueOf(commandCode) + "]");
        }
        Integer result = eventSource.connection.sendCommand((int)(long)params[0], args, null, 0, getLength(), getLength(), null, 0, true, true, getOutputStream());
        if (PtpDeviceDetector.debug) {
            PtpDeviceDetector.log("[SYNC] command complete [" + String.valueOf(commandCode) + "]");
        }

        return result;
    }

    @Override
    protected Object work(Object... params) {
        return runCommand((Long[])params);
    }

    protected boolean succeeded(Integer result) {
        // Any non-negative result counts as success.
        return ((int)result >= 0);
    }

    @Override
    protected boolean accept(Object result) {
        return succeeded((Integer)result);
    }
}
