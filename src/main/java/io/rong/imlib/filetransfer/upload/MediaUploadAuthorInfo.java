/*
 * Carries one upload's signing result: a code plus the Authorization value, content hash, date and
 * bucket from which the request's headers and target are built. NativeObject returns all four
 * values as null when the code is non-zero.
 */
package io.rong.imlib.filetransfer.upload;

/** The signing values that the server hands out for one upload; code 0 means they are valid. */
public class MediaUploadAuthorInfo {
    private final int code;
    private final String obsAuthorization;
    private final String obsContentSha256;
    private final String obsDate;
    private final String obsBucketName;

    public MediaUploadAuthorInfo(int code, String obsAuthorization, String obsContentSha256, String obsDate,
            String obsBucketName) {
        this.code = code;
        this.obsAuthorization = obsAuthorization;
        this.obsContentSha256 = obsContentSha256;
        this.obsDate = obsDate;
        this.obsBucketName = obsBucketName;
    }

    public int getCode() {
        return code;
    }

    public String getObsAuthorization() {
        return obsAuthorization;
    }

    public String getObsContentSha256() {
        return obsContentSha256;
    }

    public String getObsDate() {
        return obsDate;
    }

    public String getObsBucketName() {
        return obsBucketName;
    }
}
