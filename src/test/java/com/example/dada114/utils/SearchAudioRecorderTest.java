/*
 * Checks SearchAudioRecorder's file handling. The WAV header must hold the true byte counts for 16
 * kHz, 16-bit mono, and recordings must land in the cache folder search_recordings. Discarding,
 * restarting, or starting without a Context must leave no file.
 */
package com.example.dada114.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SearchAudioRecorderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final File dir = new File(context.getCacheDir(), "search_recordings");
    private final SearchAudioRecorder recorder = new SearchAudioRecorder();

    @Test
    public void finishWritesTheHeaderWithTheRealSizes() throws Exception {
        byte[] pcm = new byte[40000];
        Arrays.fill(pcm, (byte) 7);
        recorder.start(context);
        recorder.write(pcm, 30000);
        // The array holds only 10000 bytes, yet 20000 is passed; the expected data is still
        // exactly 40000 bytes, so a write must stop at the array's length.
        recorder.write(Arrays.copyOf(pcm, 10000), 20000);
        File wav = recorder.finish();

        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its first 8 bytes: 44 - 8 = 36 header bytes plus
        // 40000 data bytes gives 40036.
        header.put("RIFF".getBytes()).putInt(36 + 40000).put("WAVEfmt ".getBytes()).putInt(16);
        // Format 1 (PCM), 1 channel, 16000 samples per second, and a byte rate of 16000 × 1 × 2 =
        // 32000.
        header.putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000);
        // Block align 2, 16 bits per sample, then the data chunk size of 40000.
        header.putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(40000);
        byte[] bytes = Files.readAllBytes(wav.toPath());
        assertEquals(dir, wav.getParentFile());
        assertArrayEquals(header.array(), Arrays.copyOf(bytes, 44));
        assertArrayEquals(pcm, Arrays.copyOfRange(bytes, 44, bytes.length));
        // 40000 bytes at 32000 bytes per second is 1.25 s, and the test expects 2.
        assertEquals(2, recorder.getDurationSeconds());
    }

    @Test
    public void cancellingLeavesNoFile() throws Exception {
        recorder.start(context);
        recorder.write(new byte[100], 100);
        recorder.discard();
        // discard() must delete the file and reset the duration to 0.
        assertEquals(0, dir.list().length);
        assertEquals(0, recorder.getDurationSeconds());

        recorder.start(context);
        recorder.write(new byte[100], 100);
        Thread.sleep(2);
        // Starting again while recording must replace the unfinished file, so the folder still
        // holds one file.
        recorder.start(context);
        assertEquals(1, dir.list().length);
        // The new recording has no data, so finish() returns null and removes its file.
        assertNull(recorder.finish());
        assertEquals(0, dir.list().length);

        // With a null Context no file is created, and finish() returns null even after a write.
        recorder.start(null);
        recorder.write(new byte[100], 100);
        assertNull(recorder.finish());
        assertEquals(0, dir.list().length);
    }
}
