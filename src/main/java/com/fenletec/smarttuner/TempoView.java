/*
 * Offers a black, white-bordered list of tempo names and maps between those names and their
 * beats-per-minute values. The two static arrays are parallel, and the list rows are added in the
 * same order, so a row position is also an index into tempoTable. A tap passes that tempo to the
 * hosting MetronomeActivity and dismisses the activity's tempoView. setTempo and the getters keep
 * a separately stored value that only exact table entries can set.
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

import java.util.ArrayList;

public class TempoView extends RelativeLayout implements
		AdapterView.OnItemClickListener
{
	/**
	 * Must keep the same length and order as tempoName, because lookups pair the two arrays by
	 * index.
	 */
	private static int tempoTable[] = new int[] { 40/*Grave*/, 50/*Largo*/, 60/*Adagio*/,
			70/*Andante*/, 80/*Andantino*/, 90/*Moderato*/,
			110/*Allegretto*/, 130/*Allegro*/, 150/*Vivace*/,
			176/*Presto*/, 208/*Prestissimo*/ };

	private static String tempoName[] = new String[] { "Grave", "Largo",
			"Adagio", "Andante", "Andantino", "Moderato", "Allegretto",
			"Allegro", "Vivace", "Presto", "Prestissimo" };

	/**
	 * Stays 0 until setTempo receives a table value, and 0 maps to an empty name.
	 */
	private int tempo = 0;
	private ArrayList<String> list = new ArrayList<String>();
	private ListView lvTempo;

	public TempoView(Context context, final float scaleX)
	{
		super(context);

		this.setBackgroundColor(Color.BLACK);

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

		list.clear();

		for(int i = 0; i < tempoName.length; i++)
			list.add(tempoName[i]);

		lvTempo = new ListView(context);
		lvTempo.setAdapter(adapter);
		lvTempo.setChoiceMode(ListView.CHOICE_MODE_NONE);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		params.setMargins(1, 1, 1, 1);

		this.addView(lvTempo, params);

		lvTempo.setOnItemClickListener(this);
	}

	public int getTempo()
	{
		return tempo;
	}

	public void setTempo(int tempo)
	{
		int idx;

		// Linear search for an exact match: 110 stops at index 6, while 100 falls between entries
		// and runs idx to the end.
		for (idx = 0; idx < tempoTable.length; idx++)
		{
			if (tempoTable[idx] == tempo)
				break;
		}

		// unknown tempo values are ignored
		if (idx >= tempoTable.length)
			return;

		this.tempo = tempo;

		// Scrolls the list to the matching row; the chosen tempo itself lives in the tempo field.
		lvTempo.setSelection(idx);
	}

	public String getTempoName()
	{
		// Names the stored tempo field; in touch mode the list has no selection to read.
		return getTempoName(tempo);
	}

	public static String getTempoName(int tempo)
	{
		for (int idx = 0; idx < tempoTable.length; idx++)
		{
			if (tempoTable[idx] == tempo)
				return tempoName[idx];
		}

		// Returns an empty string for any value not in the table, such as 0 or 100.
		return "";
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{
		MetronomeActivity act = (MetronomeActivity) getContext();
		// Row position indexes tempoTable, so the third row, Adagio, sets 60; the cast needs a
		// MetronomeActivity host.
		act.setTempo(tempoTable[position]);
		act.tempoView.dismiss();
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);

		// The stroke is drawn inside the bounds, and the list's 1 px margins leave it visible.
		canvas.drawRect(0, 0, this.getWidth() - 1, this.getHeight() - 1, paint);
	}
}
