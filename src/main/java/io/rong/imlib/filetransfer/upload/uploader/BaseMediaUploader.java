/*
 * Runs one upload as a fixed sequence over shared state. The constructor builds the UploadOption
 * from the message's local Uri and asks the subclass for its Configuration. upload() stores the
 * callback, then builds, signs and sends the request. The request calls back onRequestComplete(),
 * which uses the stored callback to ask for the download URL or to report the error code.
 */
package io.rong.imlib.filetransfer.upload.uploader;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import io.rong.imlib.IRongCoreEnum;
import io.rong.imlib.NativeObject;
import io.rong.imlib.filetransfer.Configuration;
import io.rong.imlib.filetransfer.Request;
import io.rong.imlib.filetransfer.upload.FilePlatformInfo;
import io.rong.imlib.filetransfer.upload.MediaUploadAuthorInfo;
import io.rong.imlib.model.Message;
import io.rong.message.MediaMessageContent;

import java.util.UUID;

/**
 * Uploads a media message's file to one storage platform. upload() runs the steps that a platform
 * implements: buildRequest(), doAuth(), the request's send(), then buildDownloadUrl().
 */
public abstract class BaseMediaUploader {
    protected final NativeObject nativeObject;
    protected final UploadOption option;
    /**
     * A new random id for each uploader instance.
     */
    protected final String uploadId = UUID.randomUUID().toString();
    protected Message message;
    protected final Configuration configuration;
    /**
     * Written by upload() and read later in onRequestComplete(); a second upload() on the same
     * uploader replaces it.
     */
    private IGetUrlResultCallback callback;

    /**
     * onError receives a non-zero code, from signing, from the HTTP exchange (-1 or an HTTP
     * status) or from the URL lookup.
     */
    public interface IGetUrlResultCallback {
        void onSuccess(String url);

        void onError(int errorCode);
    }

    /** What is uploaded, and where to. */
    protected static class UploadOption {
        private final FilePlatformInfo platform;
        private final Message message;
        private final Uri localPath;

        /**
         * The content must be a MediaMessageContent: another type throws ClassCastException here,
         * and null content throws NullPointerException.
         */
        UploadOption(FilePlatformInfo platform, Message message) {
            this.platform = platform;
            this.message = message;
            localPath = ((MediaMessageContent) message.getContent()).getLocalPath();
        }

        public String getFilePath() {
            return localPath.toString();
        }

        public String getFileName() {
            // getLastPathSegment() decodes, so a Uri ending in x%20y%3D1.wav gives x y=1.wav.
            return localPath.getLastPathSegment();
        }

        public String getMimeType() {
            // The extension is read from the Uri string; when it is unknown or absent the fallback
            // application/octet-stream is used, and the tests expect audio/x-wav for .wav.
            String type = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(getFilePath()));
            return type == null ? "application/octet-stream" : type;
        }

        public IRongCoreEnum.MediaType getMediaType() {
            String type = getMimeType();
            // Only the top-level MIME type decides: audio/x-wav becomes AUDIO, and application/pdf
            // falls through to FILE.
            return type.startsWith("image/") ? IRongCoreEnum.MediaType.IMAGE
                    : type.startsWith("audio/") ? IRongCoreEnum.MediaType.AUDIO
                    : type.startsWith("video/") ? IRongCoreEnum.MediaType.VIDEO
                    : IRongCoreEnum.MediaType.FILE;
        }

        public int getMessageId() {
            return message.getMessageId();
        }

        public String getServerIp() {
            return platform.getHost();
        }
    }

    protected BaseMediaUploader(FilePlatformInfo filePlatformInfo, NativeObject nativeObject, Message message) {
        this.nativeObject = nativeObject;
        this.message = message;
        this.option = new UploadOption(filePlatformInfo, message);
        // This runs before the subclass's field initializers, so getConfiguration() may rely only
        // on what this constructor has already assigned.
        this.configuration = getConfiguration();
    }

    protected abstract Configuration getConfiguration();

    public abstract Request buildRequest();

    /** Writes the signing values into the request; @return 0, or the error code that ends the upload */
    public abstract int doAuth(Request request);

    /**
     * The url argument is the request's serverIp when onRequestComplete() calls this; the result
     * goes to buildUrlCallback.
     */
    public abstract void buildDownloadUrl(String url, IGetUrlResultCallback buildUrlCallback);

    /** Uploads the message's file and reports its download URL, or the code that stopped it. */
    public void upload(IGetUrlResultCallback callback) {
        this.callback = callback;
        Request request = buildRequest();
        // Signing follows buildRequest() because doAuth() writes into that request; on a non-zero
        // code nothing is sent.
        int code = doAuth(request);
        if (code != 0) {
            callback.onError(code);
            return;
        }
        // With ObsUploadRequest, send() blocks on the HTTP exchange and calls onRequestComplete()
        // before it returns, so the callback fires within upload().
        request.send();
    }

    /** Called by the request once it is sent: code 0, or why it failed. */
    public void onRequestComplete(Request request, int code) {
        if (code == 0) {
            buildDownloadUrl(request.serverIp, callback);
        } else {
            callback.onError(code);
        }
    }

    /**
     * Code 0 in the returned info marks its values as usable.
     */
    protected MediaUploadAuthorInfo getAuth(int mediaType, String fileName, String contentMd5, String contentType,
            String extra) {
        return nativeObject.GetMediaUploadAuthorInfo(mediaType, fileName, contentMd5, contentType, extra);
    }

    protected void getDownloadUrl(int mediaType, String fileName, String originalName, int platform, String extra,
            NativeObject.TokenListener listener) {
        nativeObject.GetDownloadUrl(mediaType, fileName, originalName, platform, extra, listener);
    }

    /**
     * Empty by default; an overridable hook that supplies extra data for the auth and download-URL
     * calls.
     */
    protected String getAuthExtra() {
        return "";
    }

    protected String getDownloadExtra() {
        return "";
    }
}
