package com.fenletec.smarttuner;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

public class TunerActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener {
    public AnimateTuner animateTuner;
    public InstrumentInfo instrument;
    public Button bInstrument; //Instrument button
    public Button bPitch; //Pitch button
    private Button bPlaySound1, bPlaySound2, bPlaySound3, bPlaySound4, bPlaySound5, bPlaySound6; //Button Play 6 strings
    private CheckBox cbSpectrum; //Checkbox select Frequency spectrum
    private CheckBox cbWave; //Checkbox select Sound wave
    private Button bStart; //Button Start - Stop
    private float scaleX = 1f, scaleY = 1f; //scale to support resize display
    public PopupWindow instrumentView;  //Popup select instrument
    public PopupWindow pitchView; //Popup select pitch

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Orientations
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        //Hide action bar
        getSupportActionBar().hide();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //Dont lock screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_tuner);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        RelativeLayout rlTunerView = findViewById(R.id.TunerView);
        //Scale the layout designed for 480 x 860 to the actual display
        scaleX = (float) displaymetrics.widthPixels / 480;
        scaleY = (float) displaymetrics.heightPixels / 860;
        rlTunerView.setScaleX(scaleX);
        rlTunerView.setScaleY(scaleY);

        //Add OnClick listener Goback button
        Button bGoback = findViewById(R.id.Tuner_Goback);
        bGoback.setOnClickListener(this);
        //Add Touch listener Goback button
        bGoback.setOnTouchListener(this);

        //Add OnClick listener for each string 1->6
        bPlaySound1 = findViewById(R.id.Tuner_PlaySound1);
        bPlaySound1.setOnClickListener(this);
        //Add OnTouch listener for each string 1->6
        bPlaySound1.setOnTouchListener(this);

        bPlaySound2 = findViewById(R.id.Tuner_PlaySound2);
        bPlaySound2.setOnClickListener(this);
        //Add OnTouch listener for each string 1->6
        bPlaySound2.setOnTouchListener(this);

        bPlaySound3 = findViewById(R.id.Tuner_PlaySound3);
        bPlaySound3.setOnClickListener(this);
        //Add OnTouch listener for each string 1->6
        bPlaySound3.setOnTouchListener(this);

        bPlaySound4 = findViewById(R.id.Tuner_PlaySound4);
        bPlaySound4.setOnClickListener(this);
        //Add OnTouch listener for each string 1->6
        bPlaySound4.setOnTouchListener(this);

        bPlaySound5 = findViewById(R.id.Tuner_PlaySound5);
        bPlaySound5.setOnClickListener(this);
        //Add OnTouch listener for each string 1->6
        bPlaySound5.setOnTouchListener(this);

        bPlaySound6 = findViewById(R.id.Tuner_PlaySound6);
        bPlaySound6.setOnClickListener(this);
        //Add OnTouch listener for each string 1->6
        bPlaySound6.setOnTouchListener(this);
        //Add OnClick listener for checkbox Spectrum
        cbSpectrum = findViewById(R.id.Tuner_Spectrum);
        cbSpectrum.setOnClickListener(this);
        //Add OnClick listener for checkbox Wave
        cbWave = findViewById(R.id.Tuner_Wave);
        cbWave.setOnClickListener(this);
        //Add OnClick listener for Instrument button
        bInstrument = findViewById(R.id.Tuner_Instrument);
        bInstrument.setOnClickListener(this);
        //Add Touch listener for Instrument button
        bInstrument.setOnTouchListener(this);
        //Add OnClick listener for Pitch button
        bPitch = findViewById(R.id.Tuner_Pitch);
        bPitch.setOnClickListener(this);
        //Add Touch listener for Pitch button
        bPitch.setOnTouchListener(this);
        //Add OnClick listener for Start button
        bStart = findViewById(R.id.Tuner_Start);
        bStart.setOnClickListener(this);
        //Create animate tuner instance
        animateTuner = new AnimateTuner(this);
        // Size and margins are in design pixels, because rlTunerView scales its children. The view
        // spans x 40 to 440 of the 480-wide design.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(400, 270);
        layoutParams.setMargins(40, 103, 0, 0);
        rlTunerView.addView(animateTuner, layoutParams);
        //Get instrument, pitch storage
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        //Get global data
        instrument = InstrumentView.getInstrument(prefs.getString("Instrument", "Standard Guitar"));
        bInstrument.setText(instrument.Name);
        //Apply instrument change
        applyInstrument();
        //Set pitch value
        animateTuner.setPitch(prefs.getInt("Pitch", 440));
        bPitch.setText(String.valueOf(animateTuner.getPitch()));
        //Check if current android version >= marshmallow
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //If not allow Record audio
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                //Show suggestion to user
                if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                    Toast toast = Toast.makeText(this, "Application required access to audio", Toast.LENGTH_SHORT);
                    toast.show();
                }
                //Request record audio permission
                String[] permission = {Manifest.permission.RECORD_AUDIO};
                requestPermissions(permission, REQUEST_AUDIO_PERMISSION_RESULT);
            }
        }
        ConstraintLayout.LayoutParams adParam = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        // Pins the banner to the bottom of the page and centres it horizontally.
        adParam.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        adParam.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        adParam.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        AdManager.makeAdmobBanner(this, R.id.tunerPage, adParam);
    }

    //Permission
    public static final int REQUEST_AUDIO_PERMISSION_RESULT = 1;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_AUDIO_PERMISSION_RESULT) {
            // An empty grantResults means the request was cancelled. Only an explicit denial is
            // reported.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast toast = Toast.makeText(getApplicationContext(), "Application will not have audio on record", Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    @Override
    public void onDestroy() {
        // The tuner is stopped first so capture ends before the activity goes away.
        animateTuner.stopTuning();
        //Set global data
        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
        editor.putString("Instrument", (String) bInstrument.getText());
        editor.putInt("Pitch", animateTuner.getPitch());
        // commit writes synchronously, so the values are on disk before the activity is torn down.
        editor.commit();
        super.onDestroy();
    }

    public void applyInstrument() {
        bPlaySound1.setText(animateTuner.getScaleName(instrument.Strings[0].Octave, instrument.Strings[0].ScaleValue));
        bPlaySound2.setText(animateTuner.getScaleName(instrument.Strings[1].Octave, instrument.Strings[1].ScaleValue));
        bPlaySound3.setText(animateTuner.getScaleName(instrument.Strings[2].Octave, instrument.Strings[2].ScaleValue));
        bPlaySound4.setText(animateTuner.getScaleName(instrument.Strings[3].Octave, instrument.Strings[3].ScaleValue));
        bPlaySound5.setText(animateTuner.getScaleName(instrument.Strings[4].Octave, instrument.Strings[4].ScaleValue));
        bPlaySound6.setText(animateTuner.getScaleName(instrument.Strings[5].Octave, instrument.Strings[5].ScaleValue));
        // disable buttons of unused strings (octave -1).
        if (instrument.Strings[0].Octave == -1) {
            bPlaySound1.setEnabled(false);
        } else {
            bPlaySound1.setEnabled(true);
        }
        if (instrument.Strings[1].Octave == -1) {
            bPlaySound2.setEnabled(false);
        } else {
            bPlaySound2.setEnabled(true);
        }
        if (instrument.Strings[2].Octave == -1) {
            bPlaySound3.setEnabled(false);
        } else {
            bPlaySound3.setEnabled(true);
        }
        if (instrument.Strings[3].Octave == -1) {
            bPlaySound4.setEnabled(false);
        } else {
            bPlaySound4.setEnabled(true);
        }
        if (instrument.Strings[4].Octave == -1) {
            bPlaySound5.setEnabled(false);
        } else {
            bPlaySound5.setEnabled(true);
        }
        if (instrument.Strings[5].Octave == -1) {
            bPlaySound6.setEnabled(false);
        } else {
            bPlaySound6.setEnabled(true);
        }
    }

    private void playSound(int iStringIndex) {
        // Buttons are numbered 1 to 6, but Strings is indexed from 0.
        int stringIndex = iStringIndex - 1;//Convert to array base
        int octave = instrument.Strings[stringIndex].Octave;
        int scaleValue = instrument.Strings[stringIndex].ScaleValue;
        // Setting the target octave and scale on the tuner keeps its display in step with the note
        // being played.
        animateTuner.setOctave(octave);
        animateTuner.setScaleValue(scaleValue);
        SoundGenerator.play(animateTuner.getScaleTable(octave, scaleValue), 2);
    }

    private void startTuner() {
        //Disable play sound button
        bPlaySound1.setEnabled(false);
        bPlaySound2.setEnabled(false);
        bPlaySound3.setEnabled(false);
        bPlaySound4.setEnabled(false);
        bPlaySound5.setEnabled(false);
        bPlaySound6.setEnabled(false);
        bStart.setTag("Stop");
        bStart.setBackgroundResource(R.drawable.button_stop);
        //Start tuner
        animateTuner.startTuning();
    }

    private void stopTuner() {
        bStart.setTag("Start");
        bStart.setBackgroundResource(R.drawable.button_start);
        //Stop tuner
        animateTuner.stopTuning();
        //Apply instrument to each play button
        applyInstrument();
    }

    @Override
    public void onClick(View v) {

        if (!(v instanceof Button) && !(v instanceof CheckBox)) {
            return;
        }
        // Gets the original View tag
        final String ViewTag = (String) v.getTag();
        if (ViewTag.equals("Instrument"))    //Show popup view instrument
        {
            // The tuner is stopped before the popup opens. stopTuner also calls applyInstrument,
            // which re-enables the play buttons that startTuner disabled.
            stopTuner();
            ((Button) v).setBackgroundResource(R.drawable.button_instrument);
            final View parent = findViewById(R.id.TunerView).getRootView();
            if (instrumentView == null) {
                // The popup is created once and reused. It lives outside rlTunerView, so it does
                // not get that view's scaling; its size is scaled by hand from the 300 x 550
                // design.
                instrumentView = new PopupWindow(new InstrumentView(this, scaleX), (int) (300 * scaleX), (int) (550 * scaleY), true);
            }
            // Centres the popup in the root view. For example, width 1080 with scaleX 2.25 gives a
            // popup 675 wide, so x = (1080 - 675) / 2 = 202.
            instrumentView.showAtLocation(parent, Gravity.NO_GRAVITY, (parent.getWidth() - instrumentView.getWidth()) / 2, (parent.getHeight() - instrumentView.getHeight()) / 2);
        } else if (ViewTag.equals("PlaySound1")) {
            ((Button) v).setBackgroundResource(R.drawable.button_play_sound);
            playSound(1);
        } else if (ViewTag.equals("PlaySound2")) {
            ((Button) v).setBackgroundResource(R.drawable.button_play_sound);
            playSound(2);
        } else if (ViewTag.equals("PlaySound3")) {
            ((Button) v).setBackgroundResource(R.drawable.button_play_sound);
            playSound(3);
        } else if (ViewTag.equals("PlaySound4")) {
            ((Button) v).setBackgroundResource(R.drawable.button_play_sound);
            playSound(4);
        } else if (ViewTag.equals("PlaySound5")) {
            ((Button) v).setBackgroundResource(R.drawable.button_play_sound);
            playSound(5);
        } else if (ViewTag.equals("PlaySound6")) {
            ((Button) v).setBackgroundResource(R.drawable.button_play_sound);
            playSound(6);
        } else if (ViewTag.equals("Spectrum"))    //Show frequency spectrum
        {
            animateTuner.setVisibleSpectrum(cbSpectrum.isChecked());
        } else if (ViewTag.equals("Wave"))    //Show sound wave
        {
            animateTuner.setVisibleWave(cbWave.isChecked());
        } else if (ViewTag.equals("Pitch"))    //Show pitch view
        {
            stopTuner();
            ((Button) v).setBackgroundResource(R.drawable.button_pitch);

            final View parent = findViewById(R.id.TunerView).getRootView();
            if (pitchView == null) {
                // Created once and reused. It is placed at (24, 508) in design pixels, scaled to
                // the display, instead of being centred.
                pitchView = new PopupWindow(new PitchView(this, scaleX, scaleY), (int) (430 * scaleX), (int) (100 * scaleY), true);
            }
            pitchView.showAtLocation(parent, Gravity.NO_GRAVITY, (int) (24 * scaleX), (int) (508 * scaleY));
            pitchView.setOutsideTouchable(true);
            pitchView.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    //Dismiss the popup when touched outside its area
                    if (event.getX() > 0 && event.getX() < 430 * scaleX && event.getY() > 0 && event.getY() < 100 * scaleY) {
                        return false;
                    }
                    pitchView.dismiss();
                    return false;
                }
            });
        } else if (ViewTag.equals("Start")) {
            startTuner();
        } else if (ViewTag.equals("Stop")) {
            stopTuner();
        } else if (ViewTag.equals("Goback")) {
            // Stopping first resets the Start button and ends capture before the activity
            // finishes.
            stopTuner();
            finish();
        }
    }

    /**
     * Called when a touch event is dispatched to a view. This allows listeners to
     * get a chance to respond before the target view.
     *
     * @param v     The view the touch event has been dispatched to.
     * @param event The MotionEvent object containing full information about
     *              the event.
     * @return True if the listener has consumed the event, false otherwise.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        //Check touch down - press
        if (event.getAction() != MotionEvent.ACTION_DOWN) {
            return false;
        }
        // Gets the original View tag
        final String ViewTag = (String) v.getTag();
        if (ViewTag.equals("Instrument")) {
            ((Button) v).setBackgroundResource(R.drawable.button_instrument_pressed);
        } else if (ViewTag.equals("Pitch")) {
            ((Button) v).setBackgroundResource(R.drawable.button_pitch_pressed);
        } else if (ViewTag.contains("PlaySound")) {
            ((Button) v).setBackgroundResource(R.drawable.button_play_sound_pressed);
        } else if (ViewTag.equals("Goback")) {
            ((Button) v).setBackgroundResource(R.drawable.button_back_pressed);
        }
        return false;
    }
}
