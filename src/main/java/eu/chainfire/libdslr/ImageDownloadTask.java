/*
 * Fetches a camera object in chunks on a background PipedStreamTask. Each chunk goes through a
 * TeeOutputStream into both the task's piped output and a file stream. work receives the Long pair
 * {handle, size}, download loops over operation 37127, and accept turns the Boolean result into
 * success. The connection's listener count is raised for the loop and lowered on every exit,
 * normal or exceptional.
 */
package eu.chainfire.libdslr;

import java.io.OutputStream;

class ImageDownloadTask extends PipedStreamTask {
    final PtpDevice owner;
    private final OutputStream fileOutput;

    ImageDownloadTask(PtpDevice owner, OutputStream output) {
        super();
        this.owner = owner;
        this.fileOutput = output;
    }

    protected Boolean download(Long... params) {
        try {
            OutputStream tee = new TeeOutputStream(getOutputStream(), fileOutput);

            int total = (int)(long)params[1];
            int offset = 0;
            boolean rc = true;
            owner.connection.updateListenerCount(true);
            while (total > 0) {
                // Chunks are at most 524288 bytes: a 1,200,000-byte object goes as 524288, 524288
                // and 151424 bytes at offsets 0, 524288 and 1048576.
                int num = Math.min(524288, total);
                int response = owner.connection.sendCommand(
                        37127,
                        new long[] { params[0], offset, num, 0 },
                        null, offset, num, (int)(long)params[1],
                        null, 0, true, true, tee
                );
                rc = (response >= 0);
                total -= num;
                offset += num;
                if (!rc) {
                    break;
                }
            }

            owner.connection.updateListenerCount(false);
            return rc;
        } catch (Exception e) {
            owner.connection.updateListenerCount(false);
            return false;
        }
    }

    @Override
    protected Object work(Object... params) {
        return download((Long[])params);
    }

    protected boolean succeeded(Boolean result) {
        return ((boolean)result);
    }

    @Override
    protected boolean accept(Object result) {
        return succeeded((Boolean)result);
    }
}
