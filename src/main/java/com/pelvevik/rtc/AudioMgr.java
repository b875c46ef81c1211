package com.pelvevik.rtc;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.Arrays;

/**
 * Microphone capture for the voice relay: 16-bit mono PCM at 44.1 kHz, read on its own thread and
 * handed to the callback block by block. Without a microphone or the permission it records nothing.
 */
public class AudioMgr {
    public interface IAudioCallBack {
        void onDataComing(byte[] data);
    }

    private static final int SAMPLE_RATE = 44100;
    private IAudioCallBack callBack = null;
    private Thread recordThread = null;

    public void setAudioCallBack(IAudioCallBack callBack) {
        this.callBack = callBack;
    }

    public synchronized void startRecAudio() {
        if (recordThread != null) {
            return;
        }
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record();
            }
        }, "AudioMgr");
        recordThread.start();
    }

    /**
     * The recording thread sees it is no longer current and stops after its pending read.
     */
    public synchronized void stopRecAudio() {
        recordThread = null;
    }

    private synchronized boolean isCurrent() {
        return recordThread == Thread.currentThread();
    }

    private void record() {
        AudioRecord recorder = null;
        try {
            int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (size <= 0) {
                return;
            }
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, size * 2);
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                return;
            }
            recorder.startRecording();
            byte[] buffer = new byte[size];
            while (isCurrent()) {
                int read = recorder.read(buffer, 0, buffer.length);
                if (read <= 0) {
                    break;
                }
                IAudioCallBack cb = callBack;
                if (cb != null) {
                    cb.onDataComing(Arrays.copyOf(buffer, read));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (recorder != null) {
                recorder.release();
            }
            synchronized (this) {
                // A capture that ended by itself may be started again.
                if (recordThread == Thread.currentThread()) {
                    recordThread = null;
                }
            }
        }
    }
}
