/*
 * Exercises each stage of ObsMediaUploader against NativeObject and a local ObsStorage server. It
 * covers building the request, signing with and without a bucket, an interceptor swapping or
 * emptying the message, the download URL, and a full upload including a forged signature. The
 * uploader and the message file are rebuilt for every test. The callback fields url and code
 * record whichever outcome arrived, so each test reads them right after its call.
 */
package io.rong.imlib.filetransfer.upload.uploader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.net.Uri;

import io.rong.imlib.IRongCoreEnum;
import io.rong.imlib.NativeClient;
import io.rong.imlib.NativeObject;
import io.rong.imlib.filetransfer.Request;
import io.rong.imlib.filetransfer.upload.FilePlatformInfo;
import io.rong.imlib.model.Message;
import io.rong.message.MediaMessageContent;

import obs.ObsStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ObsMediaUploaderTest implements BaseMediaUploader.IGetUrlResultCallback {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The space and equals sign check URL encoding: the object name stays x y=1.wav, while URLs
     * carry x%20y%3D1.wav.
     */
    private final File media = new File(context.getCacheDir(), "x y=1.wav");
    private ObsMediaUploader uploader;
    private String url;
    /**
     * An Integer rather than an int, so null shows that onError never fired.
     */
    private Integer code;

    @Override
    public void onSuccess(String url) {
        this.url = url;
    }

    @Override
    public void onError(int errorCode) {
        code = errorCode;
    }

    @Before
    public void setUp() throws Exception {
        NativeClient.init(context);
        // A bare bucket name gives https URLs; some tests switch it to an http URL to reach the
        // local server.
        System.setProperty("rong.obs.bucket", "b");
        System.setProperty("rong.obs.secret", "test-secret");
        Files.write(media.toPath(), new byte[] {1, 2, 3});
        uploader = new ObsMediaUploader(new FilePlatformInfo("obs.test"), new NativeObject(),
                new Message(7, new MediaMessageContent(Uri.fromFile(media))));
    }

    @After
    public void tearDown() {
        // The interceptor sits on the NativeClient singleton, so it is cleared to keep it out of
        // the other tests.
        NativeClient.getInstance().setMessageInterceptor(null);
        System.clearProperty("rong.obs.bucket");
    }

    @Test
    public void buildRequestPreparesAPutOfTheMessageFile() {
        Request request = uploader.buildRequest();
        assertEquals("PUT", request.method);
        assertEquals(Uri.fromFile(media).toString(), request.filePath);
        assertEquals("x y=1.wav", request.fileName);
        assertEquals("audio/x-wav", request.mimeType);
        assertEquals("7", request.tag);
        // serverIp stays unset until doAuth(), which needs the bucket.
        assertNull(request.serverIp);
    }

    @Test
    public void doAuthSetsTheTargetOrLeavesTheRequestWhenRefused() {
        Request request = uploader.buildRequest();
        assertEquals(0, uploader.doAuth(request));
        // The target is https, then the bucket, a dot, the platform host and the encoded name.
        assertEquals("https://b.obs.test/x%20y%3D1.wav", request.serverIp);
        // Recomputing the signature from the request's own date and hash shows that the
        // Authorization covers the decoded object name.
        assertEquals(NativeObject.sign("PUT", request.obsDate, request.obsContentSha256, "x y=1.wav"),
                request.obsAuthorization);

        // A bucket starting with http in any case keeps its own scheme and address, and the host
        // is joined to it with a dot: b plus obs.test gives .../b.obs.test/....
        System.setProperty("rong.obs.bucket", "HTTP://127.0.0.1:1/b");
        // The same request is signed again, and its serverIp is overwritten.
        uploader.doAuth(request);
        assertEquals("HTTP://127.0.0.1:1/b.obs.test/x%20y%3D1.wav", request.serverIp);

        System.clearProperty("rong.obs.bucket");
        request = uploader.buildRequest();
        // Without a bucket the signer refuses with CANNOT_SIGN, and doAuth() leaves serverIp and
        // obsAuthorization unset.
        assertEquals(NativeObject.CANNOT_SIGN, uploader.doAuth(request));
        assertNull(request.serverIp);
        assertNull(request.obsAuthorization);
    }

    @Test
    public void doAuthTakesTheInterceptedMessage() {
        Uri other = Uri.parse("file:///other.wav");
        // The interceptor's returned message replaces the original for this upload, so the file
        // path comes from it.
        NativeClient.getInstance().setMessageInterceptor(m -> new Message(7, new MediaMessageContent(other)));
        Request request = uploader.buildRequest();
        assertEquals(0, uploader.doAuth(request));
        assertEquals(other.toString(), request.filePath);

        // A message with null content makes doAuth() return RC_MESSAGE_NULL_EXCEPTION without
        // signing anything.
        NativeClient.getInstance().setMessageInterceptor(m -> new Message(7, null));
        request = uploader.buildRequest();
        assertEquals(IRongCoreEnum.CoreErrorCode.RC_MESSAGE_NULL_EXCEPTION.code, uploader.doAuth(request));
        assertNull(request.obsAuthorization);
    }

    @Test
    public void buildDownloadUrlReportsTheUrlOrTheError() {
        // The url argument is null, and the result is still built from the bucket and the file
        // name with the same encoding.
        uploader.buildDownloadUrl(null, this);
        assertEquals("https://b/x%20y%3D1.wav", url);

        System.clearProperty("rong.obs.bucket");
        uploader.buildDownloadUrl(null, this);
        // code now holds CANNOT_SIGN while url keeps its earlier value, so each outcome is checked
        // on its own field.
        assertEquals(Integer.valueOf(NativeObject.CANNOT_SIGN), code);

        // With the file deleted the result is -1, even though the bucket is also missing, so the
        // file check comes first.
        media.delete();
        uploader.buildDownloadUrl(null, this);
        assertEquals(Integer.valueOf(-1), code);
    }

    @Test
    public void uploadPutsTheFileToStorageOrReportsTheRefusal() throws Exception {
        // A fresh folder each run, so a file left by an earlier run cannot satisfy the read-back.
        File folder = Files.createTempDirectory("obs").toFile();
        try (ObsStorage storage = new ObsStorage(folder)) {
            // The http bucket sends the PUT to the local server, which stores the body at the
            // decoded request path b.obs.test/x y=1.wav, while the download URL uses
            // /b/x%20y%3D1.wav.
            System.setProperty("rong.obs.bucket", storage.url() + "/b");
            uploader.upload(this);
            assertEquals(storage.url() + "/b/x%20y%3D1.wav", url);
            assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(folder, "b.obs.test/x y=1.wav").toPath()));
            assertNull(code);

            // An anonymous subclass signs normally, then replaces the Authorization, so the
            // server's check must fail.
            new ObsMediaUploader(new FilePlatformInfo("obs.test"), new NativeObject(), uploader.message) {
                @Override
                public int doAuth(Request request) {
                    int code = super.doAuth(request);
                    request.obsAuthorization = "OBS forged";
                    return code;
                }
            }.upload(this);
            // The server's 403 passes through ObsUploadRequest unchanged as the error code.
            assertEquals(Integer.valueOf(403), code);
        }
    }
}
