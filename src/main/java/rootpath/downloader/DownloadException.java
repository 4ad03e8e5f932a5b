package rootpath.downloader;

import java.io.IOException;

/**
 * Thrown when a file could not be downloaded; wraps the IOException that stopped it.
 */
public class DownloadException extends Exception {

    public DownloadException(IOException cause) {
        super(cause);
    }
}
