/*
 * Draws and sounds a metronome on a SurfaceView: a row of meter bars with accent strips beneath
 * them, and four sub-beat circles above. startAnimation starts a background thread that ticks
 * every beatInterval milliseconds. On each tick it calls doDraw to light the current bar and
 * circle and play accent, meter or beat sounds through a SoundGenerator, then advances beatStep
 * and meterStep. Both drawing methods paint into an off-screen bitmap, copy it to the surface and
 * are synchronized, so a settings change and a tick never paint at the same time. Touching the bar
 * area toggles that bar's accent in meterPattern.
 */
package com.fenletec.smarttuner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Process;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public class AnimateMetronome extends SurfaceView implements View.OnTouchListener, Runnable {
    private String waveName = "";
    private int meter = 4;
    /**
     * One character per meter step, with '1' marking an accent; drawing reads charAt(i) for every
     * step, so meter must not exceed the string's length.
     */
    private String meterPattern = "100000";
    private int rhythmBeat = 1;
    /**
     * Read for four slots; a slot is active only when it is '1' and its index is below rhythmBeat.
     */
    private String rhythmPattern = "1000";

    private SurfaceHolder holder;
    private Bitmap screenBuffer;
    private Canvas bufferCanvas;
    private Paint paint;
    private SoundGenerator soundGenerator;
    private Timer timerBeat;
    private int meterStep = 0;
    private int beatStep = 0;
    /**
     * Ticks per meter step; set by startAnimation.
     */
    private int beatMax = 0;
    /**
     * Milliseconds between ticks.
     */
    private int beatInterval = 0;
    /**
     * Index of the bar currently lit, or -1 when none is.
     */
    private int meterOn  = -1;

    private Thread threadBeat;

    /**
     * Time of the last tick, used to shorten the next sleep by the time already spent.
     */
    private long beforeTime = 0;

    public AnimateMetronome(Context context) {
        super(context);
        setOnTouchListener(this);
        soundGenerator = new SoundGenerator(1, 44100);
        soundGenerator.fillBuffer(1320/2, 880/2, 660/2, Short.MAX_VALUE);

        holder = getHolder();
        setFocusable(true);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStrokeWidth(1);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // drawMetronome returns early until the view has a size, so the first real paint happens
        // here.
        drawMetronome();
    }

    public int getMeter() {
        return meter;
    }
    public void setMeter(int meter) {
        this.meter = meter;
        drawMetronome();
    }

    public String getMeterPattern() { return meterPattern; }
    public void setMeterPattern(String accentPattern) {
        this.meterPattern = accentPattern;
        drawMetronome();
    }

    public int getRhythmBeat() {
        return rhythmBeat;
    }
    public void setRhythmBeat(int rhythmBeat) {
        this.rhythmBeat = rhythmBeat;
        drawMetronome();
    }

    public String getRhythmPattern() {
        return rhythmPattern;
    }
    public void setRhythmPattern(String beatPattern) {
        this.rhythmPattern = beatPattern;
        drawMetronome();
    }

    public String getWaveName() { return waveName; }
    public void setWaveName(String waveName) {
        this.waveName = waveName;
        // Only the sound buffer is refilled; nothing is redrawn.
        soundGenerator.fillBuffer(getContext(), waveName);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            // The accepted band, y 50 to 170, covers the bars (50–146) and the accent strips
            // (155–171).
            if(event.getY() < 50 || event.getY() > 170) {

            } else if(event.getX() < 0 || event.getX() > 400) {

            } else {
                // Bars are 400/meter pixels wide with integer division; with meter 4 each bar is
                // 100 px, so x = 250 gives step 2.
                int step = (int) (event.getX()/(400/meter));

                // The pattern has six characters, so a higher index cannot be toggled.
                if(step > 5)
                    return false;

                // Toggle the accent of the touched step
                if(meterPattern.charAt(step) == '1') {
                    setMeterPattern(meterPattern.substring(0, step)+"0"+meterPattern.substring(step+1));
                } else {
                    setMeterPattern(meterPattern.substring(0, step) + "1" + meterPattern.substring(step+1));
                }
            }
        }

        return false;
    }

    public void open(){
        soundGenerator.open();
        drawMetronome();
    }

    public void close() {
        // The tick thread is joined first, so no tick plays on a closed generator.
        stopAnimation();
        soundGenerator.close();
    }

    public void clear() {
        meterStep = 0;
        beatStep = 0;
        drawMetronome();
    }

    /**
     * beat is the time per meter step. With beat 500 and rhythmBeat 1 this gives two ticks of 250
     * ms, so the bar can be lit on one tick and cleared on the next. With rhythmBeat 3 it gives
     * three ticks of 166 ms.
     */
    public void startAnimation(int beat){
        if(rhythmBeat == 1) {
            beatInterval = beat / 2;
            beatMax = 2;
        } else {
            beatInterval = beat / rhythmBeat;
            beatMax = rhythmBeat;
        }
        // Each call starts a new thread, so a running one must be stopped first, as
        // restartAnimation does.
        threadBeat = new Thread(this);
        threadBeat.start();
    }

    public void restartAnimation(int beat){
        stopAnimation();
        startAnimation(beat);
    }

    public void stopAnimation(){
        if(timerBeat != null)
            timerBeat.cancel();

        if(threadBeat != null) {
            // The interrupt surfaces as InterruptedException from sleep in run(), which ends the
            // loop; the tick under way is waited for.
            threadBeat.interrupt();
            try {
                threadBeat.join();
            } catch (InterruptedException e) {
            }
            // Clearing the reference makes later stop calls skip the interrupt and join.
            threadBeat = null;
        }
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);

        try{
            for(;;) {
                // This sleeps only for the rest of the interval: with 250 ms and 40 ms already
                // elapsed, it sleeps 210 ms. Because beforeTime starts at 0, the first tick fires
                // at once.
                if(beatInterval > System.currentTimeMillis()-beforeTime)
                    Thread.sleep(beatInterval -(System.currentTimeMillis()-beforeTime));

                beforeTime = System.currentTimeMillis();

                doDraw();

                // With beatMax 2 and meter 4, the (meterStep, beatStep) pairs run (0,0), (0,1),
                // (1,0) … (3,1), then back to (0,0).
                beatStep++;
                if (beatStep >= beatMax) {
                    beatStep = 0;

                    meterStep++;
                    if (meterStep >= meter) {
                        meterStep = 0;
                    }
                }
            }
        } catch(InterruptedException e) {
            e.printStackTrace();
        }
    }

    public synchronized void drawMetronome(){
        if(getWidth() == 0 || getHeight() == 0)
            return;

        // The bitmap is created once, at the first sized draw, and keeps that size afterwards.
        if(screenBuffer == null){
            screenBuffer = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);

            bufferCanvas = new Canvas(screenBuffer);
        }

        bufferCanvas.drawColor(Color.BLACK);

        paint.setStrokeWidth(1);

        for (int i = 0; i < meter; i++) {
            paint.setColor(Color.argb(255, 72, 72, 72));
            paint.setStyle(Paint.Style.FILL);

            // Bar i spans from 400/meter·i to 4 px short of the next bar; with meter 4, bar 1
            // covers x 100–196.
            bufferCanvas.drawRect(400/meter*i, 50, 400/meter*i+400/meter-4, 146, paint);
            if(meterPattern.charAt(i) == '1')
                paint.setColor(getResources().getColor(R.color.IndianRed));
            else
                paint.setColor(Color.argb(255, 72, 72, 72));
            bufferCanvas.drawRect(400/meter*i, 155, 400/meter*i + 400/meter-4, 171, paint);
        }

        for(int i=0; i < 4; i++) {
            paint.setColor(Color.argb(255, 72, 72, 72));

            if(rhythmPattern.charAt(i) == '1' && i < rhythmBeat)
                paint.setStyle(Paint.Style.FILL);
            else
                paint.setStyle(Paint.Style.STROKE);

            // Circle centres sit at x 48, 148, 248 and 348, 100 px apart, with radius 20.
            bufferCanvas.drawCircle(48+i*100, 21, 20, paint);
        }

        Canvas c = null;
        try{
            // lockCanvas gives null while the surface is not ready; the bitmap is still updated
            // and is shown on a later draw.
            c = holder.lockCanvas(null);
            if(c != null){
                c.drawBitmap(screenBuffer, 0, 0, null);
            }
        } finally{
            if(c != null){
                holder.unlockCanvasAndPost(c);
            }
        }
    }

    protected synchronized void doDraw() {
        if(bufferCanvas == null)
            return;

        paint.setStrokeWidth(1);

        // 강박 표시
        if(meterStep >=0 && meterStep < meter && beatStep == 0) {
            paint.setStyle(Paint.Style.FILL);

            if(meterOn > -1) {
                paint.setColor(Color.argb(255, 72, 72, 72));
                bufferCanvas.drawRect(400/meter*meterOn, 50, meterOn*(400/meter) +400/meter-4, 146, paint);
            }

            meterOn = meterStep;

            paint.setColor(getResources().getColor(R.color.GreenYellow));
            bufferCanvas.drawRect(400/meter*meterStep, 50, meterStep*(400/meter)+ 400/meter-4, 146, paint);

            // 강박 소리 재생
            if(meterPattern.charAt(meterStep) == '1') {
                soundGenerator.play(SoundGenerator.SoundType.Accent);
            } else {
                soundGenerator.play(SoundGenerator.SoundType.Meter);
            }
        }

        for(int i=0; i < 4; i++){
            if(rhythmPattern.charAt(i) == '1' && i < rhythmBeat) {
                // Slot 0 falls on the same tick as the meter sound, so the beat sound plays only
                // for later slots.
                if(i == beatStep) {
                    if(i > 0)
                        soundGenerator.play(SoundGenerator.SoundType.Beat);
                    paint.setColor(Color.argb(255, 91, 166, 244));
                    paint.setStyle(Paint.Style.FILL);
                } else {
                    paint.setColor(Color.argb(255, 72, 72, 72));
                    paint.setStyle(Paint.Style.FILL);
                }
            } else {
                paint.setColor(Color.argb(255, 72, 72, 72));
                paint.setStyle(Paint.Style.STROKE);
            }
            bufferCanvas.drawCircle(48+i*100, 21, 20, paint);
        }

        // 강박 표시 삭제
        if(meterStep >=0 && meterStep < meter && beatStep >= beatMax-1) {
            paint.setColor(Color.argb(255, 72, 72, 72));
            paint.setStyle(Paint.Style.FILL);

            bufferCanvas.drawRect(400/meter*meterStep, 50, meterStep*(400/meter)+ 400/meter-4, 146, paint);
            meterOn = -1;
        }

        Canvas c = null;
        try{
            c = holder.lockCanvas(null);
            if(c != null){
                c.drawBitmap(screenBuffer, 0, 0, null);
            }
        } finally{
            if(c != null){
                holder.unlockCanvasAndPost(c);
            }
        }
    }

    /**
     * Advances the same beat and meter counters as run() and logs the time elapsed against
     * beatInterval, but draws nothing and plays no sound.
     */
    private class BeatTimerTask extends TimerTask {
        /**
         * This is the task's own timestamp, separate from the outer beforeTime field.
         */
        private long beforeTime = 0;

        @Override
        public void run(){
            Log.d("TimerBeatTask", String.format("%d : %d", beatInterval, System.currentTimeMillis()-beforeTime));
            beforeTime = System.currentTimeMillis();

            beatStep++;
            if (beatStep >= beatMax) {
                beatStep = 0;

                meterStep++;
                if (meterStep >= meter) {
                    meterStep = 0;
                }
            }
        }
    }
}
