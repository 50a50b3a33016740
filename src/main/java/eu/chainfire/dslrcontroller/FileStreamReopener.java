package eu.chainfire.dslrcontroller;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Reopens the file and skips forward, so a position always counts from the start of the file. The
 * passed stream must be a BufferedInputStream. A file that cannot be reopened throws, so the
 * reader stops at the cause.
 */
class FileStreamReopener implements StreamOpener {
    private final String path;
    final ReviewImageLoader owner;

    @Override
    public InputStream openAt(InputStream stream, long position) {
        BufferedInputStream inputStream = (BufferedInputStream) stream;
        try {
            inputStream.close();
            inputStream = new BufferedInputStream(new FileInputStream(this.path));
            // skip() is relative, so it needs the freshly opened stream at offset 0.
            inputStream.skip(position);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return inputStream;
    }

    FileStreamReopener(ReviewImageLoader loader, String path) {
        this.owner = loader;
        this.path = path;
    }
}
