/*
 * Runnable that calls newMainThread on the given PTPService on whichever thread runs it.
 */
package eu.chainfire.libdslr;

class ServiceRunner implements Runnable {
    final PTPService service;


    ServiceRunner(PTPService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.newMainThread();
    }
    
}
