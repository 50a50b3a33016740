package eu.chainfire.libdslr;

class AsyncRunner implements Runnable {
    final PipedStreamTask task;
    private final Object[] params;


    AsyncRunner(PipedStreamTask task, Object[] params) {
        this.task = task;
        this.params = params;
    }

    /**
     * Operations the connections may send: standard PTP ones and Canon EOS vendor ones (0x902F
     * keep-alive, 0x91xx). Any other is refused without I/O.
     */
    static boolean isKnownOperation(int operation) {
        return ((operation >= 0x1001) && (operation <= 0x1025)) || (operation == 0x902F) || ((operation >= 0x9101) && (operation <= 0x91FF));
    }

    @Override
    public void run() {
        task.result = task.work(params);
        task.done = true;
        synchronized(task.lock) {
            task.lock.notifyAll();
        }
    }
    
}
