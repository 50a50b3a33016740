package eu.chainfire.libdslr;

class AsyncRunner implements Runnable {
    final PipedStreamTask task;
    private final Object[] params;


    AsyncRunner(PipedStreamTask task, Object[] params) {
        this.task = task;
        this.params = params;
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
