/*
 * download opens one HttpURLConnection and asks only for the bytes after those already in the
 * .part file. It checks the status and content type, then streams the body into the .part file
 * while telling the listener the total and each chunk. Only a finished stream is renamed onto
 * toFile; any failure leaves the .part file for the next call.
 */
package com.dalvitix.dev3.englishaudiobible;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL to a file, reporting progress in chunks. The bytes go to the file's ".part"
 * file, which is renamed to the file once complete; a ".part" file left by a stopped download is
 * resumed with a Range request, or written anew when the server sends the whole file.
 */
public class ResumableDownloader {
    public interface ProgressListener {
        /** Bytes between two onProgress calls. */
        int getChunkSize();

        /** The file's size, 0 when the server does not say. */
        void setTotalBytes(long totalBytes);

        /**
         * Called every chunk and at the end; true means the download is cancelled and stops it
         * before the end.
         */
        boolean onProgress(long bytes);
    }

    /**
     * Refuses (IOException) a response that is not 2xx or whose content type is in
     * unacceptableMimeTypes. A cancelled download returns leaving the ".part" file.
     */
    public static void download(String fromUri, File toFile, String acceptHeader,
            Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        File partFile = new File(toFile.getPath() + ".part");
        long bytes = partFile.length();
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            // Example: 5000 bytes already on disk send Range: bytes=5000-, asking for byte 5000
            // onward.
            if (bytes > 0)
                connection.setRequestProperty("Range", "bytes=" + bytes + "-");
            int code = connection.getResponseCode();
            // getResponseCode sends the request; any code outside 200..299 throws before anything
            // is written, so the .part file stays as it was.
            if (code < 200 || code > 299)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage()
                        + ": " + fromUri);
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters and case are dropped, so Audio/MPEG; charset=x becomes audio/mpeg,
                // which matches only a lowercase entry of unacceptableMimeTypes.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType))
                    throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
            }
            // Any 2xx other than 206 means the server ignored the Range and sent the whole file,
            // so counting restarts at 0 and the .part file is overwritten rather than appended.
            if (code != HttpURLConnection.HTTP_PARTIAL)
                bytes = 0;
            int length = connection.getContentLength();
            // Content-Length counts only the bytes sent, so the stored bytes are added: 5000
            // stored plus 3000 sent reports 8000. An unknown length of -1 reports 0.
            listener.setTotalBytes(length < 0 ? 0 : bytes + length);

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile, bytes > 0);
            try {
                byte[] buffer = new byte[8192];
                long reported = bytes;
                long nextReport = bytes + listener.getChunkSize();
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    // A single read can cross several chunk boundaries, but it yields only one
                    // report, at the exact byte count reached.
                    if (bytes >= nextReport) {
                        reported = bytes;
                        // Returning here still runs both finally blocks, so the streams close and
                        // the connection disconnects, but the rename is skipped.
                        if (listener.onProgress(bytes))
                            return;
                        nextReport = bytes + listener.getChunkSize();
                    }
                }
                // The file is whole by now, so the last report cannot stop it.
                if (bytes != reported)
                    listener.onProgress(bytes);
            } finally {
                out.close();
                in.close();
            }
            // renameTo returns false rather than throwing, so the failure becomes an IOException
            // and the .part file stays.
            if (!partFile.renameTo(toFile))
                throw new IOException("Unable to write " + toFile);
        } finally {
            connection.disconnect();
        }
    }
}
