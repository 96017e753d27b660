/*
 * Shows the tuner's reference pitch as a number between two step buttons, lets the user nudge it
 * by one within 430 to 450, and dismisses itself ten seconds after the last click or layout pass.
 * The constructor places the text and buttons with design-pixel sizes and margins multiplied by
 * scaleX and scaleY, then paints the current value. The pitch is read from and written to the
 * hosting TunerActivity's animateTuner. drawPitchText copies it into both this view and the
 * activity's bPitch button. The view serves as its own touch, click and timeout callback, sharing
 * one Handler for the pending dismissal.
 */
package com.fenletec.smarttuner;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PitchView extends RelativeLayout implements View.OnClickListener,
		View.OnTouchListener, Runnable
{
	/**
	 * drawPitchText colours the number differently when the pitch equals this value.
	 */
	private final int STANDARD_PITCH = 440;

	private TextView tvPitch;
	private Button bUp;
	private Button bDown;
	/**
	 * Holds the pending dismissal; every reschedule removes this view's callback first, so at most
	 * one timer is queued.
	 */
	private Handler handlerTimeout;

	public PitchView(Context context, float scaleX, float scaleY)
	{
		super(context);

		setBackgroundResource(R.drawable.tuner_pitch);

		tvPitch = new TextView(context);
		// Values are design pixels times the scale; for example, scaleX 1.5 gives 69 px text
		// placed 255 px from the left.
		tvPitch.setTextSize(TypedValue.COMPLEX_UNIT_PX, 46.0f * scaleX);
		tvPitch.setTypeface(null, Typeface.BOLD);

		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.setMargins((int) (170.0f * scaleX), (int) (24.0f * scaleY), 0, 0);
		addView(tvPitch, params);

		bDown = new Button(context);
		bDown.setBackgroundResource(R.drawable.button_tempo_down);
		bDown.setTag("Down");
		bDown.setOnClickListener(this);
		bDown.setOnTouchListener(this);

		params = new LayoutParams((int) (100.0f * scaleX),
				(int) (80.0f * scaleY));
		params.setMargins((int) (20.0f * scaleX), (int) (10.0f * scaleY), 0, 0);
		addView(bDown, params);

		bUp = new Button(context);
		bUp.setBackgroundResource(R.drawable.button_tempo_up);
		bUp.setTag("Up");
		bUp.setOnClickListener(this);
		bUp.setOnTouchListener(this);

		params = new LayoutParams((int) (100.0f * scaleX),
				(int) (80.0f * scaleY));
		params.setMargins((int) (312.0f * scaleX), (int) (10.0f * scaleY), 0, 0);
		addView(bUp, params);

		handlerTimeout = new Handler();

		drawPitchText();
	}

	public void drawPitchText()
	{
		// The context must be a TunerActivity, or this cast throws ClassCastException.
		TunerActivity tunerActivity = (TunerActivity) getContext();

		if (tunerActivity.animateTuner.getPitch() == STANDARD_PITCH)
		{
			tvPitch.setTextColor(getResources()
					.getColor(R.color.GreenYellow));
		}
		else
		{
			tvPitch.setTextColor(0xFFFFFC80);
		}

		tvPitch.setText(String.valueOf(tunerActivity.animateTuner.getPitch()));
		// Keeps the activity's bPitch label in step with the number shown here.
		tunerActivity.bPitch.setText(String.valueOf(tunerActivity.animateTuner
				.getPitch()));
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right,
			int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);

		// Each layout pass restarts the ten-second countdown, so the view closes 10 s after it was
		// last laid out or clicked.
		handlerTimeout.removeCallbacks(this);
		handlerTimeout.postDelayed(this, 10000);
	}

	public void onClick(View view)
	{
		if (!(view instanceof Button) && !(view instanceof CheckBox))
			return;

		String tag = (String) view.getTag();

		// onTouch swapped in the pressed image on ACTION_DOWN; the click restores the normal image
		// before changing the pitch.
		if (tag.equals("Up"))
		{
			((Button) view).setBackgroundResource(R.drawable.button_tempo_up);

			TunerActivity tunerActivity = (TunerActivity) getContext();

			// Caps the pitch at 450: at 450 a tap leaves the value unchanged but still redraws and
			// restarts the timer.
			if (tunerActivity.animateTuner.getPitch() < 450)
			{
				tunerActivity.animateTuner.setPitch(tunerActivity.animateTuner
						.getPitch() + 1);
			}

			drawPitchText();
		}

		else if (tag.equals("Down"))
		{
			((Button) view).setBackgroundResource(R.drawable.button_tempo_down);

			TunerActivity tunerActivity = (TunerActivity) getContext();

			// Lower bound of 430, mirroring the upper one.
			if (tunerActivity.animateTuner.getPitch() > 430)
			{
				tunerActivity.animateTuner.setPitch(tunerActivity.animateTuner
						.getPitch() - 1);
			}

			drawPitchText();
		}

		handlerTimeout.removeCallbacks(this);
		handlerTimeout.postDelayed(this, 10000);
	}

	public boolean onTouch(View view, MotionEvent motionEvent)
	{
		// Only a press-down swaps images, and returning false in every case lets the button still
		// deliver its click, which restores the normal image.
		if (motionEvent.getAction() != MotionEvent.ACTION_DOWN)
			return false;

		String tag = (String) view.getTag();

		if (tag.equals("Up"))
		{
			((Button) view)
					.setBackgroundResource(R.drawable.button_tempo_up_pressed);
		}

		else if (tag.equals("Down"))
		{
			((Button) view)
					.setBackgroundResource(R.drawable.button_tempo_down_pressed);
		}

		return false;
	}

	/**
	 * Runs on the Handler when the timeout expires and asks the activity to dismiss its pitchView.
	 */
	public void run()
	{
		((TunerActivity) getContext()).pitchView.dismiss();
	}
}
