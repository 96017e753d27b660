/*
 * Drives the tuner screen with a scripted microphone and checks its readings, reference tones,
 * popups and saved settings. The source set in openTuner fills each block with a sine of tone Hz
 * at 44100 samples a second, then sleeps block ms, so that a read ends only once its block is
 * full. The app's capture thread runs those reads while the test sets tone and block. The reads
 * counter lets tests wait for a number of blocks, and the reading counter marks any two reads in
 * progress at once. A reading reaches the view through the main looper, so reads() idles that
 * looper between polls.
 */
package com.fenletec.smarttuner;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.util.concurrent.Uninterruptibles;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static com.fenletec.smarttuner.AppLauncher.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TunerActivityTest
{
    /** The microphone: a sine of this frequency (0 is silence), a block each {@code block} ms. */
    private volatile double tone = 0;
    /**
     * The capture thread reads these fields while the test sets them, so they are volatile.
     */
    private volatile int block = 20;
    /**
     * reads counts finished blocks; reading counts reads in progress; overlapped latches true once
     * two are in progress at once.
     */
    private final AtomicInteger reads = new AtomicInteger();
    private final AtomicInteger reading = new AtomicInteger();
    private volatile boolean overlapped = false;
    private ActivityController<TunerActivity> controller;
    private TunerActivity tuner;

    @Before
    public void openTuner()
    {
        // Recording is granted before the screen opens so that the tuner starts without asking;
        // the permission test denies it instead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource(){
            private long sample = 0;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking)
            {
                // A count above 1 means another read is still inside. |= keeps the flag set once
                // it is set.
                overlapped |= reading.incrementAndGet() > 1;
                for(int i = 0; i < size; i++, sample++)
                    data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * tone * sample / 44100));
                reads.incrementAndGet();
                // As a microphone's, the read ends only when its block is full.
                Uninterruptibles.sleepUninterruptibly(block, TimeUnit.MILLISECONDS);
                reading.decrementAndGet();
                return size;
            }
        });
        open();
    }

    private void open()
    {
        controller = Robolectric.buildActivity(TunerActivity.class).setup();
        tuner = controller.get();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void stopTuning()
    {
        // Stopping here keeps the capture thread from outliving the test.
        tuner.animateTuner.stopTuning();
    }

    private View view(String tag)
    {
        // Only this screen's window is searched, so views inside a popup are not found here.
        return tuner.getWindow().getDecorView().findViewWithTag(tag);
    }

    /** Lets the capture thread hand over blocks until the tuner reads the given note. */
    private boolean reads(int octave, int scaleValue) throws InterruptedException
    {
        // Up to 200 polls, 10 ms apart, give about two seconds; the method returns as soon as both
        // the octave and the scale value match.
        for(int i = 0; i < 200; i++){
            ShadowLooper.idleMainLooper();
            if(tuner.animateTuner.getOctave() == octave && tuner.animateTuner.getScaleValue() == scaleValue)
                return true;
            Thread.sleep(10);
        }
        return false;
    }

    private String[] stringNames()
    {
        String[] names = new String[6];
        // The buttons PlaySound1 to PlaySound6 carry the string names; a string that the
        // instrument lacks shows an empty text.
        for(int i = 0; i < 6; i++)
            names[i] = ((Button) view("PlaySound" + (i + 1))).getText().toString();
        return names;
    }

    @Test
    public void startHearsTheNoteAndStopEndsIt() throws Exception
    {
        tone = 440;
        View start = view("Start");
        tap(start);
        assertEquals("Stop", start.getTag());
        assertFalse(view("PlaySound1").isEnabled());
        // 440 Hz reads as octave 4, scale value 9, and the table holds 440 there at the default
        // pitch.
        assertTrue(reads(4, 9));
        assertEquals(440.0, tuner.animateTuner.getScaleTable(4, 9), 0);
        // Within 5 cents the centre block of the bar lights up.
        Bitmap shown = Bitmap.createBitmap(400, 270, Bitmap.Config.ARGB_8888);
        tuner.animateTuner.draw(new Canvas(shown));
        // The view is drawn at 400 × 270; the pixel at (200, 120) lies in the centre block, which
        // lights YellowGreen within 5 cents.
        assertEquals(tuner.getResources().getColor(R.color.YellowGreen), shown.getPixel(200, 120));

        tone = 82.41;
        // Changing tone while capture runs must move the reading to octave 2, scale value 4, for
        // 82.41 Hz.
        assertTrue(reads(2, 4));

        tap(start);
        assertEquals("Start", start.getTag());
        // The string buttons are disabled while tuning and enabled again after Stop.
        assertTrue(view("PlaySound1").isEnabled());
    }

    @Test
    public void startRightAfterStopWaitsForTheMicrophone() throws Exception
    {
        // With 300 ms blocks, a stop and a start both fall within one read.
        block = 300;
        View start = view("Start");
        tap(start);
        while(reads.get() < 1)
            Thread.sleep(1);
        // performClick skips tap's looper idling, so Stop and Start land while a read is still in
        // progress.
        start.performClick();
        start.performClick();
        int before = reads.get();
        while(reads.get() < before + 3)
            Thread.sleep(10);
        // The new capture must wait until the old read ends; over the next three blocks no two
        // reads may overlap.
        assertFalse(overlapped);
    }

    @Test
    public void silenceGivesNoReading() throws Exception
    {
        tap(view("Start"));
        int before = reads.get();
        while(reads.get() < before + 3)
            Thread.sleep(10);
        // After three silent blocks and an idle, the reading stays at octave 0, scale value 0.
        ShadowLooper.idleMainLooper();
        assertEquals(0, tuner.animateTuner.getOctave());
        assertEquals(0, tuner.animateTuner.getScaleValue());
    }

    @Test
    public void spectrumAndWaveCheckBoxesSwitchTheirDrawing()
    {
        tap(view("Spectrum"));
        tap(view("Wave"));
        assertTrue(tuner.animateTuner.getVisibleSpectrum());
        assertTrue(tuner.animateTuner.getVisibleWave());
        tap(view("Spectrum"));
        // Each tap toggles its check box, and its drawing follows.
        assertFalse(tuner.animateTuner.getVisibleSpectrum());
    }

    @Test
    public void instrumentListRenamesTheStrings()
    {
        assertArrayEquals(new String[]{ "E4", "B3", "G3", "D3", "A2", "E2" }, stringNames());

        tap(view("Instrument"));
        assertTrue(tuner.instrumentView.isShowing());
        ListView list = (ListView) ((InstrumentView) tuner.instrumentView.getContentView()).getChildAt(0);
        // The list holds 14 instruments. Clicking position 1 chooses Bass Guitar and closes the
        // popup.
        assertEquals(14, list.getCount());
        list.performItemClick(null, 1, 1);

        assertFalse(tuner.instrumentView.isShowing());
        assertEquals("Bass Guitar", tuner.bInstrument.getText().toString());
        assertArrayEquals(new String[]{ "G2", "D2", "A1", "E1", "", "" }, stringNames());
        assertTrue(view("PlaySound4").isEnabled());
        assertFalse(view("PlaySound5").isEnabled());
        // A four-string instrument leaves the fifth and sixth names empty and their buttons
        // disabled.
        assertFalse(view("PlaySound6").isEnabled());

        tap(view("Instrument"));
        // Position 4 is Mandolin(Octave), which also has four strings.
        list.performItemClick(null, 4, 4);
        assertEquals("Mandolin(Octave)", tuner.bInstrument.getText().toString());
        assertArrayEquals(new String[]{ "E4", "A3", "D3", "G2", "", "" }, stringNames());
    }

    @Test
    public void stringButtonPlaysItsReferenceTone()
    {
        final ByteArrayOutputStream written = new ByteArrayOutputStream();
        ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> written.write(data, 0, data.length);
        ShadowAudioTrack.addAudioDataListener(speaker);
        try{
            tap(view("PlaySound5"));    // A2
        }finally{
            // The listener is removed in finally, so a failing tap cannot leave it registered for
            // later tests.
            ShadowAudioTrack.removeAudioDataListener(speaker);
        }

        short[] samples = new short[written.size() / 2];
        ByteBuffer.wrap(written.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        // 4 × 22050 = 88200 samples: four half seconds at 44100 samples a second.
        assertEquals(4 * 22050, samples.length);
        // 110 Hz lies at bin 40.9 of 16384 samples; its neighbouring notes at 38.6 and 43.3.
        double a2 = FFTDLTest.dftPower(samples, 41);
        // The power at the A2 bin must be more than ten times the power at the bins of the
        // neighbouring notes.
        assertTrue(a2 > 10 * FFTDLTest.dftPower(samples, 39));
        assertTrue(a2 > 10 * FFTDLTest.dftPower(samples, 43));
        // Each half second fades out, its octave added at a hundredth of the fundamental.
        double step = 2 * Math.PI * 110 / 44100;
        for(int i = 0; i < 22050; i++){
            float alpha = (float) (22050 - i) / 22050;
            // alpha falls from 1 at i = 0 to 1/22050 at the end. The fundamental is at full scale
            // 32767 and the octave at 327; each term is cut to a short on its own, so a tolerance
            // of 1 covers rounding.
            assertEquals((short) (32767 * alpha * Math.sin(step * i)) + (short) (alpha * 327 * Math.sin(2 * step * i)), samples[i], 1);
        }
        // Playing a string also sets the view's note to that string, here A2: octave 2, scale
        // value 9.
        assertEquals(2, tuner.animateTuner.getOctave());
        assertEquals(9, tuner.animateTuner.getScaleValue());
    }

    @Test
    public void pitchOverlayMovesTheReferenceWithinItsRangeAndClosesItself()
    {
        tap(view("Pitch"));
        assertTrue(tuner.pitchView.isShowing());
        PitchView overlay = (PitchView) tuner.pitchView.getContentView();
        TextView shown = (TextView) overlay.getChildAt(0);
        int greenYellow = tuner.getResources().getColor(R.color.GreenYellow);
        // The text is GreenYellow at the default 440 Hz and changes colour once the pitch moves.
        assertEquals(greenYellow, shown.getCurrentTextColor());

        tap(overlay.findViewWithTag("Up"));
        assertEquals(441, tuner.animateTuner.getPitch());
        assertEquals("441", tuner.bPitch.getText().toString());
        assertEquals("441", shown.getText().toString());
        assertTrue(shown.getCurrentTextColor() != greenYellow);
        // One Up raises the pitch by 1 Hz, and the note table follows: A4 becomes 441.
        assertEquals(441.0, tuner.animateTuner.getScaleTable(4, 9), 0);

        for(int i = 0; i < 12; i++)
            tap(overlay.findViewWithTag("Up"));
        // Twelve more Ups would give 453, but the pitch stops at 450.
        assertEquals(450, tuner.animateTuner.getPitch());
        for(int i = 0; i < 25; i++)
            tap(overlay.findViewWithTag("Down"));
        // Twenty-five Downs from 450 would give 425, but the pitch stops at 430.
        assertEquals(430, tuner.animateTuner.getPitch());

        // Ten seconds after the last touch it closes.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertTrue(tuner.pitchView.isShowing());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(tuner.pitchView.isShowing());
    }

    @Test
    public void instrumentAndPitchComeBackWhenTheTunerOpensAgain()
    {
        tap(view("Instrument"));
        ((ListView) ((InstrumentView) tuner.instrumentView.getContentView()).getChildAt(0)).performItemClick(null, 8, 8);
        tap(view("Pitch"));
        tap(((PitchView) tuner.pitchView.getContentView()).findViewWithTag("Down"));
        // The popup is dismissed before the screen is destroyed.
        tuner.pitchView.dismiss();
        controller.pause().stop().destroy();

        open();
        assertEquals("Ukulele", tuner.bInstrument.getText().toString());
        assertArrayEquals(new String[]{ "A4", "E4", "C4", "G4", "", "" }, stringNames());
        assertEquals(439, tuner.animateTuner.getPitch());
        // The reopened tuner brings back the instrument, its string names and the pitch 440 − 1 =
        // 439.
        assertEquals("439", tuner.bPitch.getText().toString());
    }

    @Test
    public void withoutThePermissionTheTunerAsksAndADenialIsTold()
    {
        // With recording denied, opening the tuner must ask for the permission with the tuner's
        // request code.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        open();
        ShadowActivity.PermissionsRequest request = shadowOf(tuner).getLastRequestedPermission();
        assertEquals(TunerActivity.REQUEST_AUDIO_PERMISSION_RESULT, request.requestCode);
        assertArrayEquals(new String[]{ Manifest.permission.RECORD_AUDIO }, request.requestedPermissions);

        // Earlier toasts are cleared, so a null latest toast shows that a grant is not told.
        ShadowToast.reset();
        tuner.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{ PackageManager.PERMISSION_GRANTED });
        assertNull(ShadowToast.getLatestToast());
        tuner.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{ PackageManager.PERMISSION_DENIED });
        assertEquals("Application will not have audio on record", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goBackStopsTuningAndClosesTheTuner() throws Exception
    {
        View start = view("Start");
        tap(start);
        // Two finished reads show that capture is running before Goback.
        while(reads.get() < 2)
            Thread.sleep(10);
        tap(view("Goback"));
        assertTrue(tuner.isFinishing());
        assertEquals("Start", start.getTag());

        Thread.sleep(100);
        int after = reads.get();
        Thread.sleep(200);
        // After 100 ms for the 20 ms read in flight to end, no further read may start within 200
        // ms.
        assertEquals(after, reads.get());
    }
}
