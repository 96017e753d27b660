/*
 * Drives the metronome screen in real time and checks its sound, controls and saved settings. A
 * listener on ShadowAudioTrack records every write that reaches the speaker, along with the time
 * it came, while the app's own thread plays the beat; the tests sleep on the wall clock and then
 * compare the recorded bytes with slices of the asset WAV files. Controls are tapped by tag
 * through AppLauncher, and the bar view is touched directly. Some tests destroy the controller and
 * open a new one to check that meter, rhythm, sound and tempo return, with the tempo limits set
 * through the "MetronomeActivity" preferences.
 */
package com.fenletec.smarttuner;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.fenletec.smarttuner.AppLauncher.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MetronomeActivityTest
{
    /** Each write that reaches the speaker, with the time it came. */
    private final List<byte[]> clicks = Collections.synchronizedList(new ArrayList<>());
    /**
     * Times are in milliseconds from nanoTime, which only moves forward. Both lists are appended
     * in the same listener call, so index i of each belongs to the same write. Both are
     * synchronized because the listener runs on the writing thread while the test reads on its
     * own.
     */
    private final List<Long> times = Collections.synchronizedList(new ArrayList<>());
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
        clicks.add(data);
        times.add(System.nanoTime() / 1000000);
    };
    /**
     * The controller is kept so that tests can pause, stop, destroy and reopen the screen.
     */
    private ActivityController<MetronomeActivity> controller;
    private MetronomeActivity metronome;

    @Before
    public void openMetronome()
    {
        // The listener is added before the screen opens, so no write made while opening is missed.
        ShadowAudioTrack.addAudioDataListener(speaker);
        open();
    }

    private void open()
    {
        controller = Robolectric.buildActivity(MetronomeActivity.class).setup();
        metronome = controller.get();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void stop()
    {
        // The animation is stopped before the listener goes, so a running beat cannot outlive the
        // test; the listener is registered statically and has to be removed here.
        metronome.animateMetronome.stopAnimation();
        ShadowAudioTrack.removeAudioDataListener(speaker);
    }

    private View view(String tag)
    {
        // AppLauncher.find searches the topmost window, so while a popup is open it finds the
        // popup's items, such as "Low", and not the screen beneath.
        return AppLauncher.find(tag);
    }

    private String shown(int id)
    {
        // The id must name a TextView, or the cast throws.
        return ((TextView) metronome.findViewById(id)).getText().toString();
    }

    /** Picks a list's item by its position, as a finger does once the list is scrolled to it. */
    private void pick(PopupWindow popup, int position)
    {
        ((ListView) ((ViewGroup) popup.getContentView()).getChildAt(0)).performItemClick(null, position, position);
    }

    private void touchBar(float x)
    {
        // Only a down event is sent, with down time zero, at y 100; the accent toggles on that
        // down alone.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 100, 0);
        metronome.animateMetronome.dispatchTouchEvent(down);
        down.recycle();
    }

    /** The named sound's clicks as the app writes them: the first half of each part of the file. */
    private byte[][] sound(String name) throws Exception
    {
        byte[] file = metronome.getAssets().open(name + ".wav").readAllBytes();
        // The first 44 bytes are the WAV header. After it, the parts start at data bytes 0, 13230
        // and 26460, and the app writes 6614, 6614 and 4410 bytes of them. The meter click, for
        // example, is file bytes 13274 to 19888. The order is accent, meter, beat.
        return new byte[][]{ Arrays.copyOfRange(file, 44, 44 + 6614),
                Arrays.copyOfRange(file, 44 + 13230, 44 + 13230 + 6614),
                Arrays.copyOfRange(file, 44 + 26460, 44 + 26460 + 4410) };
    }

    @Test
    public void startPlaysTheClicksOnTheBeatAndStopEndsThem() throws Exception
    {
        byte[][] digital = sound("Digital");
        // One Rhythm tap moves to pattern "1100", the first step of the rhythm test.
        tap(view("Rhythm"));                            // two notes a beat: the second plays a beat click
        View start = view("Start");
        tap(start);
        assertEquals("Stop", start.getTag());
        // 60000 / 110 gives a beat of 545 ms, so 1200 ms covers the first two beats and the three
        // writes checked below.
        Thread.sleep(1200);                             // tempo 110: 545 ms a beat

        assertArrayEquals(digital[0], clicks.get(0));   // accent
        assertArrayEquals(digital[2], clicks.get(1));   // beat
        assertArrayEquals(digital[1], clicks.get(2));   // meter
        // Writes 0 and 2 are the first two beat starts, one beat apart; the beat click falls
        // between them. The 100 ms tolerance absorbs thread scheduling.
        assertEquals(545, times.get(2) - times.get(0), 100);

        tap(start);
        assertEquals("Start", start.getTag());
        // After Stop the count must stay put for 700 ms, longer than one beat.
        int played = clicks.size();
        Thread.sleep(700);
        assertEquals(played, clicks.size());
    }

    @Test
    public void aClickTellsThatItWasWritten()
    {
        // SoundGenerator is built and driven without the screen; play reports whether the accent
        // click was written.
        SoundGenerator generator = new SoundGenerator(1, 44100);
        generator.open();
        assertTrue(generator.play(SoundGenerator.SoundType.Accent));
        generator.close();
    }

    @Test
    public void leavingTheScreenPausesTheBeatAndComingBackResumesIt() throws Exception
    {
        tap(view("Start"));
        controller.pause().stop();
        // The 100 ms lets a write already under way land before the count is taken.
        Thread.sleep(100);
        int played = clicks.size();
        Thread.sleep(700);
        assertEquals(played, clicks.size());

        controller.start().resume();
        Thread.sleep(300);
        // Within 300 ms of resuming, at least one more write must reach the speaker.
        assertTrue(clicks.size() > played);
    }

    @Test
    public void meterStepsAndTouchingABarTogglesItsAccent()
    {
        int[] meters = new int[5];
        for(int i = 0; i < 5; i++){
            tap(view("Meter"));
            meters[i] = metronome.animateMetronome.getMeter();
        }
        // Each tap steps the meter by one, and after 6 it wraps to 1.
        assertArrayEquals(new int[]{ 6, 1, 2, 3, 4 }, meters);

        // With meter 4 and bars 100 px wide, x = 250 gives 250 / 100 = 2, the third bar; its
        // accent is set, and a second touch clears it.
        touchBar(250);                                  // the third of four bars, 100 wide
        assertEquals("101000", metronome.animateMetronome.getMeterPattern());
        touchBar(250);
        assertEquals("100000", metronome.animateMetronome.getMeterPattern());
    }

    @Test
    public void rhythmStepsThroughTheSixPatternsAndImages()
    {
        String[] patterns = { "1100", "1110", "1010", "1111", "1001", "1000" };
        int[] beats = { 2, 3, 3, 4, 4, 1 };
        int[] images = { R.drawable.button_rhythm2, R.drawable.button_rhythm3, R.drawable.button_rhythm4,
                R.drawable.button_rhythm5, R.drawable.button_rhythm6, R.drawable.button_rhythm1 };
        // Six taps go through all six patterns and end on the first one again. The button's
        // background is compared by the resource id that it was created from.
        for(int i = 0; i < 6; i++){
            tap(view("Rhythm"));
            assertEquals(patterns[i], metronome.animateMetronome.getRhythmPattern());
            assertEquals(beats[i], metronome.animateMetronome.getRhythmBeat());
            assertEquals(images[i], shadowOf(metronome.findViewById(R.id.Metronome_Rhythm).getBackground()).getCreatedFromResId());
        }
    }

    @Test
    public void soundListOffersTheWavFilesAndPickingOneLoadsItsClicks() throws Exception
    {
        assertEquals("Digital", metronome.bSound.getText().toString());
        tap(view("Sound"));
        assertTrue(metronome.soundView.isShowing());
        ListView list = (ListView) ((SoundView) metronome.soundView.getContentView()).getChildAt(0);
        // The list items are the WAV asset names without the extension, in this order.
        assertEquals(Arrays.asList("Digital", "Low"), Arrays.asList(list.getItemAtPosition(0), list.getItemAtPosition(1)));
        // Picking an item closes the popup and loads that sound's clicks.
        tap(view("Low"));

        assertFalse(metronome.soundView.isShowing());
        assertEquals("Low", metronome.bSound.getText().toString());
        tap(view("Start"));
        Thread.sleep(100);
        // The first write after Start is the Low accent slice.
        assertArrayEquals(sound("Low")[0], clicks.get(0));
    }

    @Test
    public void tempoComesFromTheListTheStepsAndTheTaps() throws Exception
    {
        tap(view("Tempo"));
        // pick sends the item click straight to the list. Position 7 gives 130, Allegro.
        pick(metronome.tempoView, 7);
        assertFalse(metronome.tempoView.isShowing());
        assertEquals("130", shown(R.id.Metronome_TempoValue));
        assertEquals("Allegro", shown(R.id.Metronome_Tempo));
        TempoView list = (TempoView) metronome.tempoView.getContentView();
        // setTempo on the list only renames: 90 reads as Moderato.
        list.setTempo(90);
        assertEquals("Moderato", list.getTempoName());

        tap(view("TempoUp"));
        assertEquals("131", shown(R.id.Metronome_TempoValue));
        tap(view("TempoDown"));
        tap(view("TempoDown"));
        // Each step moves the tempo by one: 130 + 1 − 2 = 129.
        assertEquals("129", shown(R.id.Metronome_TempoValue));

        // The taps are timed by the clock on the wall.
        tap(view("Tap"));
        Thread.sleep(500);
        tap(view("Tap"));
        String measured = shown(R.id.Metronome_TempoValue);
        // Two taps 500 ms apart measure about 60000 / 500 = 120; the 5 bpm tolerance covers the
        // time the taps themselves take.
        assertEquals(115, Integer.parseInt(measured), 5);
        Thread.sleep(3100);
        tap(view("Tap"));                               // a new measurement
        // After a pause of 3100 ms, a tap starts a new measurement and leaves the tempo as it was.
        assertEquals(measured, shown(R.id.Metronome_TempoValue));
        Thread.sleep(1000);
        tap(view("Tap"));
        // A second tap one second later gives about 60000 / 1000 = 60.
        assertEquals(58, Integer.parseInt(shown(R.id.Metronome_TempoValue)), 2);
    }

    @Test
    public void tempoStepsStopAtTheirLimits()
    {
        Context context = RuntimeEnvironment.getApplication();
        for(int tempo : new int[]{ 208, 20 }){
            // commit writes the tempo at once, before open reads it. 208 and 20 are the limits, so
            // a step past either leaves the value unchanged.
            context.getSharedPreferences("MetronomeActivity", Context.MODE_PRIVATE).edit().putInt("Tempo", tempo).commit();
            open();
            tap(view(tempo == 208 ? "TempoUp" : "TempoDown"));
            assertEquals(String.valueOf(tempo), shown(R.id.Metronome_TempoValue));
            // The screen is destroyed before the next open builds a new one.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void settingsComeBackWhenTheMetronomeOpensAgain()
    {
        tap(view("Meter"));
        touchBar(250);
        tap(view("Rhythm"));
        tap(view("Sound"));
        tap(view("Low"));
        tap(view("Tempo"));
        // Position 8 gives 150, Vivace.
        pick(metronome.tempoView, 8);
        controller.pause().stop().destroy();

        open();
        assertEquals(6, metronome.animateMetronome.getMeter());
        // With six bars, the same x = 250 falls on the fourth bar.
        assertEquals("100100", metronome.animateMetronome.getMeterPattern());
        assertEquals("1100", metronome.animateMetronome.getRhythmPattern());
        assertEquals("Low", metronome.animateMetronome.getWaveName());
        assertEquals("150", shown(R.id.Metronome_TempoValue));
        assertEquals("Vivace", shown(R.id.Metronome_Tempo));
    }

    @Test
    public void goBackStopsTheMetronomeAndClosesIt() throws Exception
    {
        tap(view("Start"));
        tap(view("Goback"));
        assertTrue(metronome.isFinishing());
        // Finishing must also end the beat: after 100 ms for a write already under way, no writes
        // come for 700 ms.
        Thread.sleep(100);
        int played = clicks.size();
        Thread.sleep(700);
        assertEquals(played, clicks.size());
    }
}
