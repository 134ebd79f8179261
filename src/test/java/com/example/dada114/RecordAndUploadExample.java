/*
 * Runs the whole path by hand. It feeds the PCM file named by the pcm system property through
 * SearchAudioRecorder in 4096-byte chunks and finishes it into a WAV. It then uploads that WAV
 * with ObsMediaUploader to a local ObsStorage server and prints the download URL or the error
 * code. The bucket property points both the PUT and the URL at that server.
 */
package com.example.dada114;

import android.content.Context;
import android.net.Uri;

import com.example.dada114.utils.SearchAudioRecorder;

import io.rong.imlib.NativeClient;
import io.rong.imlib.NativeObject;
import io.rong.imlib.filetransfer.upload.FilePlatformInfo;
import io.rong.imlib.filetransfer.upload.uploader.BaseMediaUploader;
import io.rong.imlib.filetransfer.upload.uploader.ObsMediaUploader;
import io.rong.imlib.model.Message;
import io.rong.message.MediaMessageContent;

import obs.ObsStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.UUID;

/** Records the PCM file named by -Dpcm and uploads the WAV to the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class RecordAndUploadExample implements BaseMediaUploader.IGetUrlResultCallback {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SearchAudioRecorder recorder = new SearchAudioRecorder();
        recorder.start(context);
        // Without the pcm property FileInputStream receives null and throws NullPointerException.
        try (InputStream in = new FileInputStream(System.getProperty("pcm"))) {
            byte[] chunk = new byte[4096];
            // read() returns -1 at the end; only the first n bytes of the reused buffer are new,
            // so n goes along with it.
            for (int n; (n = in.read(chunk)) > 0; ) {
                recorder.write(chunk, n);
            }
        }
        // finish() gives null when nothing was recorded, as for an empty PCM file.
        File wav = recorder.finish();
        if (wav == null) {
            System.out.println("No recording: the PCM file is empty. Nothing is uploaded.");
            return;
        }
        System.out.println("Recorded " + wav + " (" + recorder.getDurationSeconds() + " s)");

        NativeClient.init(context);
        // The server lives only inside this block; the assertions that follow upload() in
        // ObsMediaUploaderTest rely on the result having been reported by the time it returns.
        try (ObsStorage storage = new ObsStorage(new File("target/obs-storage").getAbsoluteFile())) {
            System.setProperty("rong.obs.bucket", storage.url() + "/search");
            // A random secret for this run; the signer and the server read the same property, so
            // their signatures agree.
            System.setProperty("rong.obs.secret", UUID.randomUUID().toString());
            Message message = new Message(1, new MediaMessageContent(Uri.fromFile(wav)));
            new ObsMediaUploader(new FilePlatformInfo("obs.local"), new NativeObject(), message).upload(this);
        }
    }

    @Override
    public void onSuccess(String url) {
        System.out.println("Download URL: " + url);
    }

    @Override
    public void onError(int errorCode) {
        System.out.println("Upload failed with code " + errorCode);
    }
}
