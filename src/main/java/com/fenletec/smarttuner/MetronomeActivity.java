/*
 * Runs the metronome screen, whose buttons change the meter, rhythm, tempo and sound of an
 * AnimateMetronome view and start or stop it. Work is split between two listeners. onTouch acts on
 * ACTION_DOWN, switching a button to its pressed image and changing meter, rhythm or tempo at
 * once. onClick acts on release, restoring the normal image, opening the sound and tempo popups,
 * or starting, stopping and leaving. Each change made while running restarts the animation with a
 * beat period of 60000 / tempo milliseconds. Settings are read from the activity's preferences in
 * onCreate and written back in onDestroy, and the Running flag carries the on state across onStop
 * and onStart.
 */
package com.fenletec.smarttuner;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

public class MetronomeActivity extends AppCompatActivity implements View.OnClickListener,View.OnTouchListener
{
    private Button      bMeter;
    private Button      bRhythm;
    public  Button      bSound;
    private Button      bTempo;
    private Button      bTempoDown;
    private Button      bTempoUp;
    private Button      bTap;
    private Button      bStart;

    /**
     * Both popups stay null until the first press of the Sound or Tempo button, then are reused.
     */
    public  PopupWindow soundView;
    public  PopupWindow tempoView;

    private TextView    lTempo;

    public  AnimateMetronome    animateMetronome;

    /**
     * Beats per minute; the buttons keep it within 20 to 208, and onCreate replaces this start
     * value with the saved one, or 110 if none is saved.
     */
    private int         tempo  = 100;
    /**
     * Rhythm choice from 1 to 6; applyRhythm uses it to pick the beat and pattern and as
     * rhythmImage[rhythm - 1].
     */
    private int         rhythm = 1;

    /**
     * The two latest tap intervals in milliseconds, written alternately at tapIndex; tapTime holds
     * the clock time of the last tap.
     */
    private long[]      tapData = new long[2];
    private long        tapTime = 0;
    private int         tapIndex = 0;

    /**
     * One drawable per rhythm choice, at index rhythm - 1.
     */
    private Drawable[]  rhythmImage = new Drawable[6];

    /**
     * True while the metronome is switched on; onStop leaves it set, so onStart can resume the
     * beat.
     */
    private boolean     Running = false;

    /**
     * Ratios of screen pixels to the 480 x 860 layout the view was designed for.
     */
    private float       scaleX = 1.0f;
    private float       scaleY = 1.0f;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getSupportActionBar().hide();                   // Turn OFF the title bar.

        // Before calling setContentView(), set this flag to hide the status bar (full screen mode).
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Prepare main layout.
        setContentView(R.layout.activity_metronome);

        // Calculate the scaling factor.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        RelativeLayout metronomeView = (RelativeLayout)findViewById(R.id.MetronomeView);

        // For a 1080 x 1920 screen this gives scaleX 2.25 and scaleY about 2.23, so each direction
        // is stretched on its own to fill the screen.
        scaleX = dm.widthPixels  / 480.0f;
        scaleY = dm.heightPixels / 860.0f;

        metronomeView.setScaleX(scaleX);
        // The view is scaled as a whole, so sizes and margins given inside it below are in 480 x
        // 860 layout units.
        metronomeView.setScaleY(scaleY);

        // Go back.
        Button b = ((Button)findViewById(R.id.Metronome_Goback));
        b.setOnClickListener(this);
        // Each button gets both listeners: onTouch handles the press and onClick the release.
        b.setOnTouchListener(this);

        // Edit Meter.
        (bMeter = (Button)findViewById(R.id.Metronome_Meter)).setOnClickListener(this);
        bMeter.setOnTouchListener(this);

        // Edit Rhythm.
        (bRhythm = (Button)findViewById(R.id.Metronome_Rhythm)).setOnClickListener(this);
        bRhythm.setOnTouchListener(this);

        // Sound effect.
        (bSound = (Button)findViewById(R.id.Metronome_Sound)).setOnClickListener(this);
        bSound.setOnTouchListener(this);

        // Tempo.
        (bTempo = (Button)findViewById(R.id.Metronome_Tempo)).setOnClickListener(this);
        bTempo.setOnTouchListener(this);

        (bTempoDown = (Button)findViewById(R.id.Metronome_TempoDown)).setOnClickListener(this);
        bTempoDown.setOnTouchListener(this);

        (bTempoUp = (Button)findViewById(R.id.Metronome_TempoUp)).setOnClickListener(this);
        bTempoUp.setOnTouchListener(this);

        // Tap on a musical beat.
        (bTap = (Button)findViewById(R.id.Metronome_Tap)).setOnClickListener(this);
        bTap.setOnTouchListener(this);

        // Start or Stop of metronome.
        (bStart = (Button)findViewById(R.id.Metronome_Start)).setOnClickListener(this);
        bStart.setOnTouchListener(this);

        // Prepare images of rhythm.
        rhythmImage[0] = getResources().getDrawable(R.drawable.button_rhythm1);
        rhythmImage[1] = getResources().getDrawable(R.drawable.button_rhythm2);
        rhythmImage[2] = getResources().getDrawable(R.drawable.button_rhythm3);
        rhythmImage[3] = getResources().getDrawable(R.drawable.button_rhythm4);
        rhythmImage[4] = getResources().getDrawable(R.drawable.button_rhythm5);
        rhythmImage[5] = getResources().getDrawable(R.drawable.button_rhythm6);

        // Add the moving bar of metronome.
        animateMetronome = new AnimateMetronome(this);

        // 400 x 173 at margins (41, 200) in layout units, which the parent scales to the screen.
        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(400,173);
        lp.setMargins(41,200,0,0);
        metronomeView.addView(animateMetronome,lp);

        // Apply the user settings.
        SharedPreferences pref = getPreferences(MODE_PRIVATE);

        // Defaults apply when nothing is saved yet: meter 4, pattern "100000", rhythm 1, sound
        // "Digital", tempo 110.
        animateMetronome.setMeter(pref.getInt("Meter",4));
        animateMetronome.setMeterPattern(pref.getString("MeterPattern","100000"));

        rhythm = pref.getInt("Rhythm",1);
        // applyRhythm needs bRhythm and rhythmImage, so it runs after both are set above; Running
        // is still false, so no restart happens.
        applyRhythm();

        animateMetronome.setWaveName(pref.getString("Sound","Digital"));
        // The button shows the name read back from animateMetronome rather than the stored string.
        bSound.setText(animateMetronome.getWaveName());

        lTempo = (TextView)findViewById(R.id.Metronome_TempoValue);

        // setTempo on the next line replaces this text with the name TempoView.getTempoName gives
        // for the stored tempo, and it must follow the lookup of lTempo because drawTempoValue
        // writes to it.
        bTempo.setText(pref.getString("TempoName","Allegretto"));
        setTempo(pref.getInt("Tempo",110));

        // Admob banner ad.
        ConstraintLayout.LayoutParams lp2 = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        lp2.bottomToBottom = ConstraintSet.PARENT_ID;
        lp2.startToStart   = ConstraintSet.PARENT_ID;
        lp2.endToEnd       = ConstraintSet.PARENT_ID;

        AdManager.makeAdmobBanner(this,R.id.metronomePage,lp2);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // open is called on every start, and the beat resumes if it was on when the activity left
        // the screen.
        animateMetronome.open();

        if(Running)
            startMetronome();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Only the animation stops; Running keeps its value for onStart.
        animateMetronome.stopAnimation();
    }

    @Override
    public void onDestroy()
    {
        // The getters below still read meter, pattern and sound from animateMetronome after close.
        animateMetronome.close();

        // Save the user settings.
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putInt    ("Meter"       ,animateMetronome.getMeter());
        editor.putString ("MeterPattern",animateMetronome.getMeterPattern());
        editor.putInt    ("Rhythm"      ,rhythm);
        editor.putString ("Sound"       ,animateMetronome.getWaveName());
        editor.putString ("TempoName"   ,bTempo.getText().toString());
        editor.putInt    ("Tempo"       ,tempo);

        // commit writes synchronously, so the settings are stored before super.onDestroy runs.
        editor.commit();
        super.onDestroy();
    }

    public boolean isRunning()
    {
        return Running;
    }

    public void setTempo(int value)
    {
        // There is no range check here; callers in this file pass 20 to 208, and drawTempoValue
        // restarts a running beat at the new period.
        tempo = value;
        drawTempoValue();
    }

    public void setSound(String name)
    {
        animateMetronome.setWaveName(name);
        bSound.setText(animateMetronome.getWaveName());

        // Restarting picks up the new sound at the current period, e.g. tempo 120 gives 500 ms per
        // beat.
        if(Running)
            animateMetronome.restartAnimation(60000 / tempo);
    }

    private void startMetronome()
    {
        // Change the 'Start' button into 'Stop'.
        bStart.setTag("Stop");
        bStart.setBackgroundResource(R.drawable.button_stop);

        animateMetronome.clear();
        // The period is 60000 / tempo ms, e.g. 100 BPM gives 600 ms; clear is called first on
        // every start.
        animateMetronome.startAnimation(60000 / tempo);
        Running = true;
    }

    private void stopMetronome()
    {
        // Change the 'Stop' button into 'Start'.
        bStart.setTag("Start");
        bStart.setBackgroundResource(R.drawable.button_start);

        animateMetronome.stopAnimation();
        Running = false;
    }

    @Override
    public void onClick(View view)
    {
        // Views that are neither Button nor CheckBox are ignored.
        if(!(view instanceof Button) && !(view instanceof CheckBox))
            return;

        String tag = (String)view.getTag();

        if(tag.equals("Meter"))
            ((Button)view).setBackgroundResource(R.drawable.button_meter);
        else if(tag.equals("Sound")){
            // The beat halts while the popup is open but Running stays true, so a later setSound,
            // setTempo or onStart restarts it.
            if(Running)
                animateMetronome.stopAnimation();

            ((Button)view).setBackgroundResource(R.drawable.button_sound);

            View rootView = findViewById(R.id.MetronomeView).getRootView();

            // Lazy initialization of PopupWindow.
            if(soundView == null)
                soundView = new PopupWindow(new SoundView(this,scaleX),(int)(250 * scaleX),(int)(500 * scaleY),true);

            // The offsets centre the popup in the root view, e.g. a 1080-wide root and a 562-wide
            // popup give x = 259.
            soundView.showAtLocation(rootView,Gravity.NO_GRAVITY,(rootView.getWidth()  - soundView.getWidth()) / 2,
                                                                 (rootView.getHeight() - soundView.getHeight()) / 2);
        }else if(tag.equals("Tempo")){
            if(Running)
                animateMetronome.stopAnimation();

            ((Button)view).setBackgroundResource(R.drawable.button_tempo);

            View rootView = findViewById(R.id.MetronomeView).getRootView();

            // Lazy initialization of PopupWindow.
            if(tempoView == null)
                tempoView = new PopupWindow(new TempoView(this,scaleX),(int)(300 * scaleX),(int)(500 * scaleY),true);

            tempoView.showAtLocation(rootView, Gravity.NO_GRAVITY,(rootView.getWidth()  - tempoView.getWidth()) / 2,
                                                                     (rootView.getHeight() - tempoView.getHeight()) / 2);
        }else if(tag.equals("TempoDown")){
            ((Button)view).setBackgroundResource(R.drawable.button_tempo_down);
        }else if(tag.equals("TempoUp")){
            ((Button)view).setBackgroundResource(R.drawable.button_tempo_up);
        }else if(tag.equals("Tap")){
            ((Button)view).setBackgroundResource(R.drawable.button_tap);
        }else if(tag.equals("Start"))
            startMetronome();
        else if(tag.equals("Stop"))
            stopMetronome();
        else if(tag.equals("Goback")){
            // stopMetronome runs before finish, so the beat is halted and Running is false when
            // the activity closes.
            stopMetronome();
            finish();
        }
    }

    @Override
    public boolean onTouch(View view,MotionEvent event)
    {
        // Only the initial press is handled; move, up and other actions return false at once.
        if(event.getAction() != MotionEvent.ACTION_DOWN)
            return false;

        String tag = (String)view.getTag();

        // The meter cycles 1, 2, 3, 4, 6, then back to 1; a saved 5 goes to 6.
        if(tag.equals("Meter")){
            ((Button)view).setBackgroundResource(R.drawable.button_meter_pressed);

            // Count the beat of Meter.
            if(animateMetronome.getMeter() == 4)
                animateMetronome.setMeter(6);
            else if(animateMetronome.getMeter() < 6)
                animateMetronome.setMeter(animateMetronome.getMeter() + 1);
            else
                animateMetronome.setMeter(1);
        }else if(tag.equals("Rhythm")){
            // Each press advances the choice, wrapping from 6 back to 1.
            if(rhythm < 6)
                rhythm++;
            else
                rhythm = 1;

            applyRhythm();
        }else if(tag.equals("Sound"))
            ((Button)view).setBackgroundResource(R.drawable.button_sound_pressed);
        else if(tag.equals("Tempo"))
            ((Button)view).setBackgroundResource(R.drawable.button_tempo_pressed);
        else if(tag.equals("TempoDown")){
            ((Button)view).setBackgroundResource(R.drawable.button_tempo_down_pressed);

            // Each press steps the tempo by one and stops at 20 at the low end and 208 at the high
            // end.
            if(tempo > 20)
                setTempo(tempo - 1);
        }else if(tag.equals("TempoUp")){
            ((Button)view).setBackgroundResource(R.drawable.button_tempo_up_pressed);

            if(tempo < 208)
                setTempo(tempo + 1);
        }else if(tag.equals("Tap")){
            ((Button)view).setBackgroundResource(R.drawable.button_tap_pressed);
            measureTap();
        }else if(tag.equals("Goback"))
            ((Button)view).setBackgroundResource(R.drawable.button_back_pressed);

        // Returning false leaves the event to the button's own handling, which then delivers
        // onClick on release.
        return false;
    }

    private void applyRhythm()
    {
        // Each choice sets a beat count and a four-character pattern; choices 3 and 4 both use 3
        // beats, and 5 and 6 both use 4, differing only in pattern.
        switch(rhythm){
          case 1:
            animateMetronome.setRhythmBeat(1);
            animateMetronome.setRhythmPattern("1000");
            break;
          case 2:
            animateMetronome.setRhythmBeat(2);
            animateMetronome.setRhythmPattern("1100");
            break;
          case 3:
            animateMetronome.setRhythmBeat(3);
            animateMetronome.setRhythmPattern("1110");
            break;
          case 4:
            animateMetronome.setRhythmBeat(3);
            animateMetronome.setRhythmPattern("1010");
            break;
          case 5:
            animateMetronome.setRhythmBeat(4);
            animateMetronome.setRhythmPattern("1111");
            break;
          case 6:
            animateMetronome.setRhythmBeat(4);
            animateMetronome.setRhythmPattern("1001");
            break;
        }

        // Choice 1 shows rhythmImage[0], choice 6 shows rhythmImage[5].
        bRhythm.setBackgroundDrawable(rhythmImage[rhythm -1]);

        // Restart the metronome with changing rhythm.
        if(Running)
            animateMetronome.restartAnimation(60000 / tempo);
    }

    // Measure tempo by tapping.
    private void measureTap()
    {
        // On the first tap tapTime is 0, so the interval is huge and the reset branch below runs.
        long time = System.currentTimeMillis() - tapTime;   // Duration from the previous tap.
        tapTime = System.currentTimeMillis();

        // Least taps per a minute is 20.
        if(time > 3000){
            tapIndex = 0;
            tapData[1] = tapData[0] = 0;
            return;
        }

        // Intervals fill slot 0, then slot 1, then wrap, so after a reset the second tap writes
        // slot 0 and the third writes slot 1.
        tapData[tapIndex] = time;
        if(++tapIndex >= 2)
            tapIndex = 0;

        // When tapIndex is 1, slot 0 was just written and its interval alone is used; when it is
        // 0, the mean of both slots is used, e.g. 600 and 400 ms average to 500, giving 120 BPM.
        time = (tapIndex == 1)? 60000 / tapData[0]:60000 / ((tapData[0] + tapData[1]) / 2);

        if(time < 20)
            return;

        // Intervals under 288 ms give more than 208, e.g. 250 ms gives 240, which is capped to
        // 208.
        if(time > 208)
            time = 208;

        setTempo((int)time);    // Least = 20 / Greatest = 208
    }

    // Show the tempo value and its name.
    private void drawTempoValue()
    {
        lTempo.setText(String.valueOf(tempo));
        // The button shows the name TempoView.getTempoName derives from the number, so every tempo
        // change rewrites it.
        bTempo.setText(TempoView.getTempoName(tempo));

        if(Running)
            animateMetronome.restartAnimation(60000 / tempo);
    }
}
