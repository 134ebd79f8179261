/*
 * Uploads a message's media file to OBS storage and builds its download URL. buildRequest()
 * prepares a PUT request from the upload options. doAuth() then fetches signing values through
 * getAuth() and writes the authorization fields and the full target URL into that same request.
 * buildDownloadUrl() separately asks getDownloadUrl() for a URL and reports the result through a
 * callback. option, uploadId, message and configuration are inherited fields, and doAuth() may
 * replace the shared message when an interceptor is installed.
 */
package io.rong.imlib.filetransfer.upload.uploader;

import android.net.Uri;

import io.rong.common.FileInfo;
import io.rong.common.FileUtils;
import io.rong.common.fwlog.FwLog;
import io.rong.common.rlog.RLog;
import io.rong.imlib.IRongCoreEnum;
import io.rong.imlib.NativeClient;
import io.rong.imlib.NativeObject;
import io.rong.imlib.filetransfer.Configuration;
import io.rong.imlib.filetransfer.ObsUploadRequest;
import io.rong.imlib.filetransfer.Request;
import io.rong.imlib.filetransfer.upload.FilePlatformInfo;
import io.rong.imlib.filetransfer.upload.MediaUploadAuthorInfo;
import io.rong.imlib.model.Message;
import io.rong.message.MediaMessageContent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ObsMediaUploader extends BaseMediaUploader {
    private static final String TAG = ObsMediaUploader.class.getSimpleName();
    /**
     * Passed to getDownloadUrl() along with the media type and the file names; buildDownloadUrl()
     * is its only use.
     */
    private static final int T_OBS = 5;

    public ObsMediaUploader(FilePlatformInfo filePlatformInfo, NativeObject nativeObject, Message message) {
        super(filePlatformInfo, nativeObject, message);
    }

    @Override
    protected Configuration getConfiguration() {
        return null;
    }

    @Override
    public void buildDownloadUrl(String url, final IGetUrlResultCallback buildUrlCallback) {
        // The option's file path is parsed as a Uri so that the local file's stored name can be
        // looked up and sent with the request.
        FileInfo mediaInfo =
                FileUtils.getFileInfoByUri(NativeClient.getApplicationContext(), Uri.parse(option.getFilePath()));
        FwLog.write(
                4,
                0,
                FwLog.LogTag.L_MEDIA_URL_T.getTag(),
                "id|type",
                uploadId,
                "OBS");
        // getDownloadUrl() is only called when the local file could be resolved.
        if (mediaInfo != null) {
            getDownloadUrl(
                    option.getMediaType().getValue(),
                    option.getFileName(),
                    mediaInfo.getName(),
                    T_OBS,
                    getDownloadExtra(),
                    new NativeObject.TokenListener() {
                        @Override
                        public void OnError(int errorCode, final String token) {
                            // The listener reports both outcomes through OnError: code 0 means
                            // success, and the second argument then holds the URL.
                            if (errorCode == 0) {
                                FwLog.write(
                                        4,
                                        0,
                                        FwLog.LogTag.L_MEDIA_URL_R.getTag(),
                                        "id|type|code",
                                        uploadId,
                                        "OBS",
                                        0);
                                // On success the token string is passed on as the download URL.
                                buildUrlCallback.onSuccess(token);
                            } else {
                                FwLog.write(
                                        4,
                                        0,
                                        FwLog.LogTag.L_MEDIA_URL_R.getTag(),
                                        "id|type|code",
                                        uploadId,
                                        "OBS",
                                        errorCode);
                                RLog.d(TAG, "GetDownloadUrl onError code =" + errorCode);
                                buildUrlCallback.onError(errorCode);
                            }
                        }
                    });
        } else {
            buildUrlCallback.onError(-1);
        }
    }

    @Override
    public Request buildRequest() {
        Request request = new ObsUploadRequest(configuration, this);
        request.setContext(NativeClient.getApplicationContext());
        // serverIp and the obs* values are not set here; doAuth() fills them in once authorization
        // succeeds.
        request.mimeType = option.getMimeType();
        request.method = "PUT";
        request.filePath = option.getFilePath();
        // The message id, as a string, tags the request.
        request.tag = String.valueOf(option.getMessageId());
        request.fileName = option.getFileName();
        request.isMessage = true;
        request.uploadId = uploadId;
        return request;
    }

    @Override
    public int doAuth(Request request) {
        // An installed interceptor may rewrite the message before upload; a null message or null
        // content aborts with RC_MESSAGE_NULL_EXCEPTION before any authorization is requested.
        if (NativeClient.getInstance().hasIPCMessageInterceptor()) {
            message =
                    NativeClient.getInstance().getMessageInterceptor().onUploadMediaMessage(message);
            if (message == null || message.getContent() == null) {
                FwLog.write(
                        3,
                        0,
                        FwLog.LogTag.L_INTERCEPT_MSG_S.getTag(),
                        "method|code",
                        "onUploadMediaMessage",
                        IRongCoreEnum.CoreErrorCode.RC_MESSAGE_NULL_EXCEPTION.code);
                return IRongCoreEnum.CoreErrorCode.RC_MESSAGE_NULL_EXCEPTION.code;
            }
        }

        // Asks for signing values using the media type and file name, with two empty string
        // arguments and the auth extras.
        MediaUploadAuthorInfo tokenInfo =
                getAuth(option.getMediaType().getValue(),
                        option.getFileName(),
                        "",
                        "",
                        getAuthExtra());
        // On a nonzero code the request is left untouched and the code is returned for the caller
        // to handle.
        if (tokenInfo.getCode() == 0) {
            request.obsAuthorization = tokenInfo.getObsAuthorization();
            request.obsContentSha256 = tokenInfo.getObsContentSha256();
            request.obsDate = tokenInfo.getObsDate();

            // The local path from the message content replaces the option's path, so a path
            // changed by the interceptor takes effect.
            if (message.getContent() instanceof MediaMessageContent) {
                request.filePath = ((MediaMessageContent) message.getContent())
                        .getLocalPath()
                        .toString();
            }
            String fileName = encodeFileName(option.getFileName());
            // For example, bucket "b", server "host" and file "x y=1.png" give
            // "b.host/x%20y%3D1.png", which then gets an https scheme prefix.
            String serverIp = tokenInfo.getObsBucketName() + "." + option.getServerIp() + "/" + fileName;
            // The check looks at the start of the bucket name, since it comes first; a value
            // already starting with http in any letter case is kept as is.
            if (!serverIp.toLowerCase().startsWith("http")) {
                request.serverIp = "https://" + serverIp;
            } else {
                request.serverIp = serverIp;
            }
        }
        return tokenInfo.getCode();
    }

    private String encodeFileName(String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            return fileName;
        }
        try {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < fileName.length(); i++) {
                char c = fileName.charAt(i);
                // Letters, digits, "-", "_", ".", "~" and "/" pass through unchanged, so path
                // separators in the name survive.
                if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                        || c == '-' || c == '_' || c == '.' || c == '~' || c == '/') {
                    sb.append(c);
                } else if (c == '=') {
                    // "=" is always written as %3D.
                    sb.append("%3D");
                } else {
                    // Each remaining char is encoded separately as UTF-8, and a space as %20.
                    sb.append(URLEncoder.encode(String.valueOf(c), "UTF-8").replace("+", "%20"));
                }
            }
            return sb.toString();
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported by Java, so this fallback of returning the raw name is not
            // expected to run.
            RLog.e(TAG, "encodeFileName error", e);
            return fileName;
        }
    }
}
