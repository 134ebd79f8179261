package io.rong.imlib.filetransfer;

import android.content.Context;

/** One file transfer: what to send, where to, and how it is signed. */
public abstract class Request {
    protected final Configuration configuration;
    protected Context context;
    public String mimeType;
    public String method;
    public String filePath;
    public String tag;
    public String fileName;
    public boolean isMessage;
    public String uploadId;
    public String serverIp;
    public String obsAuthorization;
    public String obsContentSha256;
    public String obsDate;

    protected Request(Configuration configuration) {
        this.configuration = configuration;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /** Sends the request and reports its outcome. */
    public abstract void send();
}
