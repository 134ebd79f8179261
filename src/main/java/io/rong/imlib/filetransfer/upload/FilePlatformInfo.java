package io.rong.imlib.filetransfer.upload;

/** Where a file storage platform is: its host. */
public class FilePlatformInfo {
    private final String host;

    public FilePlatformInfo(String host) {
        this.host = host;
    }

    public String getHost() {
        return host;
    }
}
