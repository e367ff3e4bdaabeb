package com.dalvitix.dev3.englishaudiobible;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/**
 * Downloads a URL to a file, reporting progress in chunks.
 */
public class ResumableDownloader {
    public interface ProgressListener {
        int getChunkSize();

        void setTotalBytes(long totalBytes);

        /** false cancels the download. */
        boolean onProgress(long bytes);
    }

    public static void download(String fromUri, File toFile, String acceptHeader,
            Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        throw new UnsupportedOperationException("TODO");
    }
}
