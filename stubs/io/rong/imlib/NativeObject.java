/*
 * Stand-in for the SDK's native engine and the IM server behind it, which can't be had here. It
 * does the server's part for OBS uploads from two system properties:
 * rong.obs.bucket, the bucket name (or a http(s) URL of it), and rong.obs.secret, the signing key.
 */
package io.rong.imlib;

import io.rong.imlib.filetransfer.upload.MediaUploadAuthorInfo;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class NativeObject {
    /** The code for a request that the server cannot sign or answer. */
    public static final int CANNOT_SIGN = 30001;
    private static final String UNSIGNED_PAYLOAD = "UNSIGNED-PAYLOAD";

    /** Reports an outcome: code 0 with the value, or an error code. */
    public interface TokenListener {
        void OnError(int errorCode, String token);
    }

    /** Signs a PUT of the object fileName, dated now, unless fileName, bucket or secret is missing. */
    public MediaUploadAuthorInfo GetMediaUploadAuthorInfo(int mediaType, String fileName, String contentMd5,
            String contentType, String extra) {
        String bucket = System.getProperty("rong.obs.bucket", "");
        String date = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));
        String authorization = sign("PUT", date, UNSIGNED_PAYLOAD, fileName);
        if (bucket.isEmpty() || authorization == null) {
            return new MediaUploadAuthorInfo(CANNOT_SIGN, null, null, null, null);
        }
        return new MediaUploadAuthorInfo(0, authorization, UNSIGNED_PAYLOAD, date, bucket);
    }

    /** Reports the object's URL under the bucket. */
    public void GetDownloadUrl(int mediaType, String fileName, String originalName, int platform, String extra,
            TokenListener listener) {
        String bucket = System.getProperty("rong.obs.bucket", "");
        if (bucket.isEmpty() || fileName == null || fileName.isEmpty()) {
            listener.OnError(CANNOT_SIGN, null);
            return;
        }
        String base = bucket.toLowerCase().startsWith("http") ? bucket : "https://" + bucket;
        listener.OnError(0, base + "/" + URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20"));
    }

    /** @return "OBS " and the Base64 HMAC-SHA256 of the request's lines, or null without a secret or object */
    public static String sign(String method, String date, String contentSha256, String object) {
        String secret = System.getProperty("rong.obs.secret", "");
        if (secret.isEmpty() || object == null || object.isEmpty()) {
            return null;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String lines = method + "\n" + date + "\n" + contentSha256 + "\n" + object;
            return "OBS " + Base64.getEncoder().encodeToString(mac.doFinal(lines.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
}
