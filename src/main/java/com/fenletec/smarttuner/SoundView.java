/*
 * Shows a black, white-bordered list of the .wav assets in the app's asset root, named without
 * their extension. The tapped name goes to the hosting MetronomeActivity via setSound, and the
 * activity's soundView is then dismissed. The list is built once in the constructor, and rows are
 * drawn in gold at a text size scaled by scaleX.
 */
package com.fenletec.smarttuner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

public class SoundView extends RelativeLayout implements
		AdapterView.OnItemClickListener
{
	private ArrayList<String> list = new ArrayList<String>();
	private ListView lvSound;

	public SoundView(Context context, final float scaleX)
	{
		super(context);

		this.setBackgroundColor(Color.BLACK);

		// Rows reuse the platform's single-line layout; only the text size (12 sp times scaleX)
		// and colour are changed.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_list_item_1, list)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				View view = super.getView(position, convertView, parent);

				TextView tv = (TextView) view.findViewById(android.R.id.text1);

				tv.setTextSize(12.0f * scaleX);
				tv.setTextColor(getResources().getColor(R.color.Gold));

				return view;
			}
		};

		try
		{
			// Lists only the asset root; if that fails, the stack trace is printed and the list
			// stays empty.
			String files[] = context.getAssets().list("");

			list.clear();

			for (int i = 0; i < files.length; i++)
			{
				// Matching ignores case and the last four characters are cut, so "click.wav"
				// becomes "click" and "Click.WAV" becomes "Click".
				if (files[i].toLowerCase().endsWith(".wav"))
				{
					list.add(files[i].substring(0, files[i].length() - 4));
				}
			}
		}

		catch (IOException e)
		{
			e.printStackTrace();
		}

		lvSound = new ListView(context);
		lvSound.setAdapter(adapter);
		lvSound.setChoiceMode(ListView.CHOICE_MODE_NONE);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		// A 1 px inset keeps the list from covering the border drawn in onDraw.
		params.setMargins(1, 1, 1, 1);

		this.addView(lvSound, params);

		lvSound.setOnItemClickListener(this);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{
		// Assumes a MetronomeActivity host; position indexes list directly because the adapter
		// shows it in order.
		MetronomeActivity act = (MetronomeActivity) getContext();
		act.setSound(list.get(position));
		act.soundView.dismiss();
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);

		// Placing the right and bottom edges at size minus one keeps the 1 px stroke inside the
		// view.
		canvas.drawRect(0, 0, this.getWidth() - 1, this.getHeight() - 1, paint);
	}
}
