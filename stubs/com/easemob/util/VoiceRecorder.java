// Stand-in for the Easemob chat SDK: records a voice message through android.media.MediaRecorder.
package com.easemob.util;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * While recording, posts the microphone level (0..13) to the handler ten times a second.
 * stopRecoding returns the length in seconds, or -1011 when no audio was written.
 */
public class VoiceRecorder {
    private static final int ERROR_NO_AUDIO = -1011;

    private final Handler handler;
    private MediaRecorder recorder;
    private volatile boolean recording;
    private long startTime;
    private File file;

    public VoiceRecorder(Handler handler) {
        this.handler = handler;
    }

    /** Starts recording to a new file for the chat with toChatUsername; returns its path. */
    public String startRecording(String appKey, String toChatUsername, Context context) {
        discardRecording();
        File dir = new File(context.getFilesDir(), "voice");
        dir.mkdirs();
        file = new File(dir, getVoiceFileName(toChatUsername));
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(file.getAbsolutePath());
        try {
            recorder.prepare();
        } catch (IOException e) {
            Log.e("VoiceRecorder", "prepare failed", e);
            recorder.release();
            recorder = null;
            return file.getAbsolutePath();
        }
        recorder.start();
        recording = true;
        startTime = SystemClock.elapsedRealtime();
        final MediaRecorder current = recorder;
        new Thread(() -> {
            while (recording) {
                try {
                    handler.sendEmptyMessage(Math.min(13, current.getMaxAmplitude() * 13 / 0x7FFF));
                    Thread.sleep(100);
                } catch (Exception e) {
                    return;
                }
            }
        }).start();
        return file.getAbsolutePath();
    }

    public int stopRecoding() {
        recording = false;
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // Stopped before any audio was taken.
            }
            recorder.release();
            recorder = null;
        }
        if (file == null || !file.isFile() || file.length() == 0) {
            if (file != null) {
                file.delete();
            }
            return ERROR_NO_AUDIO;
        }
        return (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
    }

    public void discardRecording() {
        if (recorder != null) {
            stopRecoding();
        }
        if (file != null) {
            file.delete();
        }
    }

    public boolean isRecording() {
        return recording;
    }

    public String getVoiceFilePath() {
        return file == null ? null : file.getAbsolutePath();
    }

    public String getVoiceFileName(String uid) {
        return uid + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()) + ".amr";
    }
}
