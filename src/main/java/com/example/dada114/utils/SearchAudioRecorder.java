/*
 * Records 16 kHz mono 16-bit PCM into a WAV file in the app's cache directory. start() opens a
 * fresh file and reserves room for the header, write() appends raw PCM and counts its bytes, and
 * finish() seeks back to fill in the header with the final sizes before handing the file over.
 * Every public method is synchronized because they share the open file, its path and the byte
 * count. discard() releases all of this and is also the first step of start(), so at most one
 * recording is in progress per instance.
 */
package com.example.dada114.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class SearchAudioRecorder {
    private static final String TAG = "SearchAudioRecorder";
    private static final int SAMPLE_RATE = 16000;
    private static final int CHANNELS = 1;
    private static final int BITS_PER_SAMPLE = 16;
    private static final int WAV_HEADER_SIZE = 44;

    private RandomAccessFile output;
    private File recordingFile;
    /**
     * Number of PCM bytes written after the header; it feeds both header size fields and
     * getDurationSeconds(). Only discard() resets it, so the duration can still be read after
     * finish().
     */
    private long audioBytes;

    public synchronized void start(Context context) {
        // Drops any unfinished earlier recording and zeroes the count, even when context is null
        // and nothing new starts.
        discard();
        if (context == null) {
            return;
        }
        File dir = new File(context.getCacheDir(), "search_recordings");
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w(TAG, "Cannot create recording directory");
            return;
        }
        recordingFile = new File(dir, "search_" + System.currentTimeMillis() + ".wav");
        try {
            output = new RandomAccessFile(recordingFile, "rw");
            // Truncation guarantees the header placeholder starts at offset 0, even if a file with
            // this name already exists.
            output.setLength(0);
            // Reserve space for the WAV header, written on finish()
            output.write(new byte[WAV_HEADER_SIZE]);
        } catch (IOException e) {
            Log.w(TAG, "Cannot create search recording", e);
            // With output left null, later write() calls are ignored and finish() returns null.
            closeOutput();
            deleteFile();
        }
    }

    public synchronized void write(byte[] buffer, int length) {
        if (output == null || buffer == null || length <= 0) {
            return;
        }
        try {
            // Caps the length at the array size: length 4096 with a 2048-byte buffer writes and
            // counts 2048 bytes.
            int validLength = Math.min(length, buffer.length);
            output.write(buffer, 0, validLength);
            audioBytes += validLength;
        } catch (IOException e) {
            Log.w(TAG, "Cannot write search recording", e);
            // Later audio is dropped and finish() returns null; the partial file is removed by the
            // next discard() or start().
            closeOutput();
        }
    }

    /** @return 非空为录音文件；空表示无可用录音 */
    public synchronized File finish() {
        if (output == null) {
            return null;
        }
        try {
            // The header overwrites only the 44 reserved bytes, so the audio after them is
            // untouched.
            output.seek(0);
            writeWavHeader(output, audioBytes);
        } catch (IOException e) {
            Log.w(TAG, "Cannot finalize search recording", e);
        } finally {
            closeOutput();
        }
        // A failed header write is only logged, and the file is still returned if audio was
        // written; a header-only file is deleted.
        if (audioBytes == 0 || recordingFile == null || !recordingFile.exists()) {
            deleteFile();
            return null;
        }
        File result = recordingFile;
        // Clearing the reference gives the file to the caller, so a later discard() or start()
        // will not delete it.
        recordingFile = null;
        return result;
    }

    /** @return 录音时长（秒），不足 1 秒按 1 秒计；无录音返回 0 */
    public synchronized int getDurationSeconds() {
        if (audioBytes <= 0) {
            return 0;
        }
        int bytesPerSecond = SAMPLE_RATE * CHANNELS * (BITS_PER_SAMPLE / 8);
        // Rounds up: at 32000 bytes per second, 40000 bytes gives (40000 + 31999) / 32000 = 2, and
        // a single byte gives 1.
        return (int) ((audioBytes + bytesPerSecond - 1) / bytesPerSecond);
    }

    public synchronized void discard() {
        closeOutput();
        deleteFile();
        audioBytes = 0;
    }

    private void closeOutput() {
        if (output != null) {
            try {
                output.close();
            } catch (IOException ignored) {
                // ignore
            } finally {
                output = null;
            }
        }
    }

    private void deleteFile() {
        // A failed delete is only logged; the reference is cleared either way.
        if (recordingFile != null && recordingFile.exists() && !recordingFile.delete()) {
            Log.w(TAG, "Cannot delete search recording " + recordingFile.getAbsolutePath());
        }
        recordingFile = null;
    }

    private static void writeWavHeader(RandomAccessFile output, long audioBytes) throws IOException {
        // 16000 * 1 * 16 / 8 = 32000 bytes per second, and each frame is 1 * 16 / 8 = 2 bytes.
        long byteRate = (long) SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8;
        int blockAlign = CHANNELS * BITS_PER_SAMPLE / 8;
        output.writeBytes("RIFF");
        // The RIFF size counts everything after its own 8 bytes: the remaining 36 header bytes
        // plus the audio.
        writeIntLE(output, 36 + audioBytes);
        output.writeBytes("WAVE");
        output.writeBytes("fmt ");
        // A 16-byte fmt chunk, followed by format code 1 for uncompressed PCM.
        writeIntLE(output, 16);
        writeShortLE(output, 1);
        writeShortLE(output, CHANNELS);
        writeIntLE(output, SAMPLE_RATE);
        writeIntLE(output, byteRate);
        writeShortLE(output, blockAlign);
        writeShortLE(output, BITS_PER_SAMPLE);
        output.writeBytes("data");
        writeIntLE(output, audioBytes);
    }

    private static void writeIntLE(RandomAccessFile output, long value) throws IOException {
        // Little-endian order, low byte first; only the low 32 bits of value are written.
        output.write((int) (value & 0xFF));
        output.write((int) ((value >> 8) & 0xFF));
        output.write((int) ((value >> 16) & 0xFF));
        output.write((int) ((value >> 24) & 0xFF));
    }

    private static void writeShortLE(RandomAccessFile output, int value) throws IOException {
        output.write(value & 0xFF);
        output.write((value >> 8) & 0xFF);
    }
}
