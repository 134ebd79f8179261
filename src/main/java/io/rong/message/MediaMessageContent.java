package io.rong.message;

import android.net.Uri;

import io.rong.imlib.model.MessageContent;

/** A message content whose media is a local file. */
public class MediaMessageContent extends MessageContent {
    private final Uri localPath;

    public MediaMessageContent(Uri localPath) {
        this.localPath = localPath;
    }

    public Uri getLocalPath() {
        return localPath;
    }
}
