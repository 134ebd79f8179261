/*
 * Sends the file named by filePath to serverIp with the HTTP method in method, the content type
 * and the signing headers that were written into the request beforehand. It then turns the HTTP
 * status into one code and hands it to the uploader's onRequestComplete(). Every field it reads,
 * the context included, must be set before send().
 */
package io.rong.imlib.filetransfer;

import android.net.Uri;

import io.rong.common.rlog.RLog;
import io.rong.imlib.filetransfer.upload.uploader.BaseMediaUploader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Puts a file to OBS storage with its signing headers and reports the outcome to its uploader. */
public class ObsUploadRequest extends Request {
    private final BaseMediaUploader uploader;

    public ObsUploadRequest(Configuration configuration, BaseMediaUploader uploader) {
        super(configuration);
        this.uploader = uploader;
    }

    @Override
    public void send() {
        // 0 on a 2xx status, else the status; -1 when no response came.
        int code;
        try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(filePath))) {
            HttpURLConnection connection = (HttpURLConnection) new URL(serverIp).openConnection();
            connection.setRequestMethod(method);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", mimeType);
            connection.setRequestProperty("Authorization", obsAuthorization);
            connection.setRequestProperty("x-obs-date", obsDate);
            connection.setRequestProperty("x-obs-content-sha256", obsContentSha256);
            try (OutputStream out = connection.getOutputStream()) {
                // The whole body is written before getResponseCode(), which waits for the server's
                // answer to the finished upload.
                in.transferTo(out);
            }
            int status = connection.getResponseCode();
            // Any 2xx counts as success: 201 / 100 is 2, giving 0, while a 403 stays 403 and
            // reaches the callback as the error code.
            code = status / 100 == 2 ? 0 : status;
        } catch (IOException e) {
            RLog.e("ObsUploadRequest", "upload failed", e);
            code = -1;
        }
        // Reached after success and after an IOException alike, so both outcomes reach the
        // uploader through the same call.
        uploader.onRequestComplete(this, code);
    }
}
