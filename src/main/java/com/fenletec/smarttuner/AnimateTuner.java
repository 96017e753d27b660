/*
 * Records microphone audio on a background thread, analyses it with FFTDL and draws a tuner
 * display into an offscreen bitmap that onDraw copies to the screen. startTuning runs run() on a
 * capture thread, and stopTuning interrupts and joins it. Each captured buffer is posted through
 * updateHandler, which turns the detected frequency into an octave, a semitone and a cent offset
 * against scaleTable, then calls drawTuner. The threadWorking flag keeps at most one buffer in
 * flight between the two threads. The drawing flag makes drawTuner skip a call that arrives while
 * another is already running.
 */
package com.fenletec.smarttuner;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

public class AnimateTuner extends View implements Runnable {

    private final int OctaveCnt = 7;
    private final int ScaleCnt = 12;
    /**
     * The twelfth root of two, the frequency ratio between adjacent equal-tempered semitones.
     */
    private final double Ratio = 1.05946309436;
    private final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Used as the sample count per read and as the FFT input length; the radix-2 transform in
     * FFTDL.calculate needs a power of two.
     */
    private final int bufferSize = 16384;

    private Bitmap screenBuffer;
    private Canvas bufferCanvas;
    private int sampleRate = 44100;
    private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private int pitch = 440;

    private boolean visibleSpectrum = false;
    private boolean visibleWave = false;

    private String scaleName[] = {"C", "C#", "D", "Eb", "E", "F", "F#", "G", "G#", "A", "Bb", "B"};
    /**
     * Indexed [octave][semitone], with the semitone following the order of scaleName;
     * createScaleTable fills it.
     */
    private double scaleTable[][] = new double[OctaveCnt][ScaleCnt];

    private boolean drawing = false;

    private Thread threadCapture;

    private short waveData[];
    private double spectrum[];

    private int index = 0;
    private double frequency = 0;
    private double decibel = 0;

    private int cent = 0;
    private int octave = 0;
    private int scaleValue = 0;

    public AnimateTuner(Context context) {
        super(context);
        createScaleTable();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Redraws once the view has a size, because drawTuner does nothing while width or height
        // is zero.
        drawTuner();
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getSampleRate() {
        return this.sampleRate;
    }

    public void setChannelConfig(int channelConfig) {
        this.channelConfig = channelConfig;
    }

    public int getChannelConfig() {
        return this.channelConfig;
    }

    public int getPitch() {
        return this.pitch;
    }

    public void setPitch(int pitch) {
        this.pitch = pitch;
        // Rebuilds every table entry from the new reference, so setting 442 raises all notes by
        // the same ratio.
        createScaleTable();
    }

    public int getOctave() {
        return octave;
    }

    public void setOctave(int octave) {
        this.octave = octave;
        drawTuner();
    }

    public int getScaleValue() {
        return scaleValue;
    }

    public void setScaleValue(int scaleValue) {
        this.scaleValue = scaleValue;
        drawTuner();
    }

    public boolean getVisibleSpectrum() {
        return visibleSpectrum;
    }

    public void setVisibleSpectrum(boolean visibleSpectrum) {
        this.visibleSpectrum = visibleSpectrum;
    }

    public boolean getVisibleWave() {
        return visibleWave;
    }

    public void setVisibleWave(boolean visibleWave) {
        this.visibleWave = visibleWave;
    }

    private void createScaleTable() {
        // The reference pitch sits 57 semitones above entry [0][0]: 57 = 4*12 + 9, so with pitch
        // 440, scaleTable[4][9] ("A4") is 440 and [0][0] is about 16.352.
        int k = -57;
        for (int i = 0; i < OctaveCnt; i++) {
            for (int j = 0; j < ScaleCnt; j++) {
                // Rounds to three decimals; the division by a float narrows the value to float
                // precision before it is stored as a double.
                scaleTable[i][j] = Math.round((pitch * Math.pow(Ratio, k)) * 1000) / 1000f;
                k++;
            }
        }
    }

    public double getScaleTable(int x, int y) {
        return scaleTable[x][y];
    }

    public String getScaleName(int x, int y) {
        if (x < 0 || y < 0)
            return "";

        // For example, (4, 9) gives "A4"; y must lie between 0 and 11.
        return scaleName[y] + String.valueOf(x);
    }

    public void clear() {
        // Only resets the reentrancy guard and redraws; the last frequency, cent and note stay on
        // screen.
        drawing = false;
        drawTuner();
    }

    public int getAudioFormat() {
        return audioFormat;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public void startTuning() {
        // Stops any running capture first, so that only one recorder holds the microphone.
        if (threadCapture != null)
            stopTuning();

        threadCapture = new Thread(this);
        threadCapture.start();
        drawTuner();
    }

    /**
     * The capture loop notices the interrupt only after its current read returns, and that is
     * waited for, so the microphone is free when this returns.
     */
    public void stopTuning() {
        if (threadCapture != null) {
            threadCapture.interrupt();
            try {
                threadCapture.join();
            } catch (InterruptedException e) {
            }
            // Cleared so that a later startTuning does not try to stop a thread that has already
            // finished.
            threadCapture = null;
        }
    }

    /**
     * Bound to the looper of the thread that constructs the view, so the analysis and drawTuner
     * run there rather than on the capture thread.
     */
    private Handler updateHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message message) {
            try {
                // findFrequency reports its peak bin and level through FFTDL's static fields, so
                // those fields are read right after the call.
                spectrum = FFTDL.calculate(waveData);
                double currentFrequency = FFTDL.findFrequency(spectrum, sampleRate);
                // A peak index of 0 means no usable peak, for example one below FFTDL's minimum
                // level, so the previous reading is kept on screen.
                if (FFTDL.peekIndex > 0) {
                    frequency = currentFrequency;
                    index = FFTDL.peekIndex;
                    decibel = FFTDL.decibel;
                }
                // Cents above entry [0][0]: 1200·log2(f/16.352). For 440 Hz that is 1200·4.75 =
                // 5700.
                cent = (int) Math.round((1200 * Math.log(frequency / scaleTable[0][0])) / Math.log(2));

                // Below the table, the value is clamped so that the steps below give C0 at -49
                // cents, the far left of the bar.
                if (cent < 0)
                    cent = -49;

                octave = cent / 1200;
                // A remainder that rounds to 12 semitones belongs to the next octave. For example,
                // 2360 gives 1160, which rounds to 12, so the octave becomes 2.
                if (Math.round((cent % 1200) / 100.0) > 11)
                    octave++;

                scaleValue = (int) Math.round((double) (cent - octave * 1200) / 100);
                // Continuing the 440 Hz example: octave 4, scaleValue round(900/100) = 9 (A), cent
                // 0. For 2360: scaleValue round(-40/100) = 0, cent -40, giving C2 flat by 40.
                cent = cent - (octave * 1200 + scaleValue * 100);

                // Clamps anything above the seven octaves in the table to B6 at +49, so that
                // drawTuner can index scaleTable with these values.
                if (octave > 6) {
                    octave = 6;
                    scaleValue = 11;
                    cent = 49;
                }

                drawTuner();
            } catch (Throwable e) {
                Log.println(Log.DEBUG, "ERROR", "Tuner : " + e);
                // A failed drawTuner must not leave later calls skipped.
                drawing = false;
            }

            // Cleared on success and on failure, so the capture loop starts posting buffers again.
            threadWorking = false;
            return true;
        }
    });

    /**
     * Volatile because the capture thread sets it and the handler thread clears it.
     */
    private volatile boolean threadWorking = false;

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, audioFormat, bufferSize);

        // On failure, the thread ends without posting anything and the view keeps its last values.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.println(Log.DEBUG, "DEBUG", "Recorder : " + "Audio recorder initialization check failed.");
            audioRecord.release();
            return;
        }

        final short buffer[] = new short[bufferSize];
        try {
            audioRecord.startRecording();
            while (true) {
                audioRecord.read(buffer, 0, bufferSize);
                // Checked after the blocking read, so the buffer from the final pass is dropped.
                if (Thread.currentThread().isInterrupted()) break;

                // While the previous buffer is still being analysed, new buffers are dropped
                // instead of queued.
                if (!threadWorking) {
                    threadWorking = true;
                    // A copy is posted because the loop overwrites buffer with the next read while
                    // the handler still uses the data.
                    waveData = buffer.clone();
                    updateHandler.sendEmptyMessage(0);
                }
            }
        } finally {
            // Runs even if a read throws, so the recorder is always stopped and released.
            audioRecord.stop();
            audioRecord.release();
        }
    }

    public void drawTuner() {
        if (drawing) return;
        // Before layout there is no size for the bitmap; onLayout calls this again later.
        if (getWidth() == 0 || getHeight() == 0) return;

        drawing = true;
        // The bitmap is created once, at the first nonzero size, and is reused after that.
        if (screenBuffer == null) {
            screenBuffer = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            bufferCanvas = new Canvas(screenBuffer);
        }

        Resources resources = getResources();

        bufferCanvas.drawColor(Color.BLACK);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);

        // draw frequency information
        paint.setColor(resources.getColor(R.color.Gold));
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        paint.setTextSize(36);
        bufferCanvas.drawText(String.format("%.1f", frequency), getWidth() / 2, 40, paint);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        paint.setTextSize(24);
        bufferCanvas.drawText(String.format("%d", cent), getWidth() / 2, 70, paint);

        // draw tuning bar
        int i, j;
        paint.setColor(0xFF383838);
        // Tick marks sit 4 px per cent from -49 to +49. At -5, a single 40 px block (10 cents × 4
        // px) is drawn for the in-tune zone, and i jumps so that the loop resumes at +5.
        for (i = -49; i < 50; i++) {
            if (i == -5) {
                paint.setStrokeWidth(40);
                bufferCanvas.drawLine(getWidth() / 2 - 1, 76, getWidth() / 2 - 1, 172, paint);
                i = 4;
                continue;
            }

            paint.setStrokeWidth(2);
            bufferCanvas.drawLine(getWidth() / 2 + i * 4, 76, getWidth() / 2 + i * 4, 172, paint);
        }

        // Nothing is marked until at least one reading with a peak has arrived.
        if (index > 0) {
            // Within ±5 cents, the centre block is lit green. Otherwise a red line is drawn at
            // cent·4 px from the centre, so -20 cents is 80 px to the left.
            if (cent > -6 && cent < 6) {
                paint.setStrokeWidth(40);
                paint.setColor(resources.getColor(R.color.YellowGreen));
                bufferCanvas.drawLine(getWidth() / 2 - 1, 76, getWidth() / 2 - 1, 172, paint);
            } else {
                paint.setStrokeWidth(4);
                paint.setColor(resources.getColor(R.color.LightCoral));
                bufferCanvas.drawLine(getWidth() / 2 + cent * 4, 76, getWidth() / 2 + cent * 4, 172, paint);
            }
        }

        // draw tuning scale
        paint.setColor(resources.getColor(R.color.Gold));
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        paint.setTextSize(54);
        // C0 is also the start state and the clamp for readings below range, so it shows no name
        // and "0.0".
        if (octave > 0 || scaleValue > 0)
            bufferCanvas.drawText(scaleName[scaleValue], getWidth() / 2, 220, paint);
        else
            bufferCanvas.drawText("", getWidth() / 2, 220, paint);

        paint.setTextSize(36);
        if (octave > 0 || scaleValue > 0)
            bufferCanvas.drawText(String.format("%.1f", scaleTable[octave][scaleValue]), getWidth() / 2, 255, paint);
        else
            bufferCanvas.drawText("0.0", getWidth() / 2, 255, paint);

        paint.setTextSize(24);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        // The octave digit is drawn just to the right of the note name.
        if (octave > 0 || scaleValue > 0)
            bufferCanvas.drawText(String.valueOf(octave), getWidth() / 2 + 42, 221, paint);



        if (index > 0 && spectrum != null && visibleSpectrum) {
            // find max value for scale
            double maxSpectrumValue = 0;
            for (i = 0; i < spectrum.length; i++) {
                if (spectrum[i] > maxSpectrumValue)
                    maxSpectrumValue = spectrum[i];
            }
            // draw the frequency spectrum diagram
            paint.setStrokeWidth(1);
            paint.setColor(resources.getColor(R.color.YellowGreen));

            // The plot window starts up to 100 bins below the peak. For example, peak bin 370
            // starts at bin 270, and peak bin 40 starts at bin 0.
            int spectrumIndex = index < 100 ? index : 100;
            int X2 = 20;
            int Y2 = 172;
            for (i = 0; i < getWidth() - 40; i++) {
                int X1 = X2;
                int Y1 = Y2;

                X2 = i + 20;
                // One bin per pixel, scaled so that the largest bin rises 96 px above the baseline
                // at y = 172.
                Y2 = (int) (172 - (spectrum[index + i - spectrumIndex] / maxSpectrumValue) * 96);
                bufferCanvas.drawLine(X1, Y1, X2, Y2, paint);
            }

            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
            paint.setTextSize(16);
            // Bin to Hz is bin / length · sampleRate. For example, bin 270 of 16384 at 44100 Hz
            // labels as 726.
            int minFrequency = (int) ((float)(index - spectrumIndex) / spectrum.length * sampleRate);
            int maxFrequency = (int) ((float)(index - spectrumIndex + (getWidth() - 40)) / spectrum.length * sampleRate);

            bufferCanvas.drawText(String.valueOf(minFrequency), 20, 190, paint);
            bufferCanvas.drawText(String.valueOf(maxFrequency), getWidth() - 20, 190, paint);

            paint.setTextAlign(Paint.Align.RIGHT);
            // Right alignment is set only after the centred labels, so that the level text ends at
            // the right edge.
            bufferCanvas.drawText(String.format("%.0f db", decibel), getWidth() - 3, 70, paint);
        }

        if (index > 0 && waveData != null && visibleWave) {
            // find max value for scale
            double maxWaveValue = 0;
            // The wave is scaled to the largest absolute sample among the first getWidth()
            // samples.
            for (i = 0; i < getWidth(); i++) {
                if (Math.abs(waveData[i]) > maxWaveValue)
                    maxWaveValue = Math.abs(waveData[i]);
            }
            // draw the wave diagram
            int Y2 = (int) (124 - (waveData[0] / maxWaveValue) * 48);
            paint.setStrokeWidth(1);
            paint.setColor(resources.getColor(R.color.YellowGreen));
            int X2 = 0;
            for (i = 0; i < getWidth(); i++) {
                int X1 = X2;
                int Y1 = Y2;

                X2 = i;
                // Past the end of the samples, the line drops to y = 0.
                if (waveData.length > i)
                    Y2 = (int) (124 - (waveData[i] / maxWaveValue) * 48);
                else
                    Y2 = 0;

                bufferCanvas.drawLine(X1, Y1, X2, Y2, paint);
            }
        }

        // Schedules onDraw, which copies the finished bitmap to the screen.
        invalidate();
        drawing = false;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Nothing is copied until drawTuner has created the bitmap.
        if (bufferCanvas == null) return;
        canvas.drawBitmap(screenBuffer, 0, 0, null);
    }
}
