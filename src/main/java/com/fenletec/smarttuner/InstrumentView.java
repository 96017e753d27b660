/*
 * Presents a fixed table of instruments as a scrolling list inside a black, white-framed panel and
 * keeps an index to the current row. Each row pairs a display name with six Str entries. Rows with
 * fewer entries are padded with Str(-1,-1), and the final "[Unknown]" row holds only those and is
 * the lookup default. The constructor fills the list from the table, so list position and table
 * index match. A tap on a row copies that entry into the hosting TunerActivity, sets its button
 * text, calls applyInstrument and then dismisses instrumentView, while setInstrument and the
 * static getInstrument match entries by name only.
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

public class InstrumentView extends RelativeLayout implements AdapterView.OnItemClickListener
{
    /**
     * Built in the constructor; its item positions line up one to one with instrumentTable
     * indexes.
     */
    private ListView lvInstrument ;

    // Instrument definition table.
    private static InstrumentInfo[] instrumentTable = {
        new InstrumentInfo("Standard Guitar",new Str[]{new Str(4,4),new Str(11,3),new Str(7,3),new Str(2,3),new Str(9,2),new Str(4,2)}),
        new InstrumentInfo("Bass Guitar",new Str[]{new Str(7,2),new Str(2,2),new Str(9,1),new Str(4,1),new Str(-1,-1),new Str(-1,-1)}),
        new InstrumentInfo("Mandola",new Str[]{new Str(9,4),new Str(2,4),new Str(7,3),new Str(0,3),new Str(-1,-1),new Str(-1,-1)}),
        new InstrumentInfo("Mandolin",new Str[]{new Str(4,5),new Str(9,4),new Str(2,4),new Str(7,3),new Str(-1,-1),new Str(-1,-1)}),
        new InstrumentInfo("Mandolin(Octave)",new Str[]{new Str(4,4),new Str(9,3),new Str(2,3),new Str(7,2),new Str(-1,-1),new Str(-1,-1)}),
        new InstrumentInfo("Mandolin(piccolo)",new Str[]{new Str(9,5),new Str(2,5),new Str(7,4),new Str(0,4),new Str(-1,-1),new Str(-1,-1)}),
        new InstrumentInfo("5-String Banjo",new Str[]{new Str(2,4),new Str(11,3),new Str(7,3),new Str(2,3),new Str(7,4),new Str(-1,-1)}),
        new InstrumentInfo("Tenor Banjo",new Str[]{new Str(9,4),new Str(2,4),new Str(7,3),new Str(0,3),new Str(-1,-1),new Str(-1,-1)}),
        new InstrumentInfo("Ukulele",new Str[]{new Str(9,4),new Str(4,4),new Str(0,4),new Str(7,4),new Str(-1,-1),new Str(-1,-1)}),
        new InstrumentInfo("Violin",new Str[]{new Str(4,5),new Str(9,4),new Str(2,4),new Str(7,3),new Str(-1,-1),new Str(-1,-1)}),
        new InstrumentInfo("Viola",new Str[]{new Str(9,4),new Str(2,4),new Str(7,3),new Str(0,3),new Str(-1,-1),new Str(-1,-1)}),
        new InstrumentInfo("Cello",new Str[]{new Str(9,3),new Str(2,3),new Str(7,2),new Str(0,2),new Str(-1,-1),new Str(-1,-1)}),
        new InstrumentInfo("Double Bass",new Str[]{new Str(7,2),new Str(2,2),new Str(9,1),new Str(4,1),new Str(-1,-1),new Str(-1,-1)}),
        new InstrumentInfo("[Unknown]",new Str[]{new Str(-1,-1),new Str(-1,-1),new Str(-1,-1),new Str(-1,-1),new Str(-1,-1),new Str(-1,-1)}),
        };

    /**
     * Index into instrumentTable of the current instrument; only setInstrument changes it, and
     * onItemClick writes to the activity instead.
     */
    private int index = 0;


    public InstrumentView(Context context,final float scaleX)
    {
        super(context);

        // Use black background.
        setBackgroundColor(Color.BLACK);

        // Attach the instrument selection ListView.
        ArrayList<String> list = new ArrayList<String>();

        // The adapter reads the same list object that is filled below, so the names are present by
        // the time setAdapter runs.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,android.R.layout.simple_list_item_1,list){
            @Override
            public View getView(int position,View convertView,ViewGroup parent)
            {
                // Use custom font size.
                View v = super.getView(position,convertView,parent);
                TextView tv = (TextView)v.findViewById(android.R.id.text1);
                // setTextSize takes scaled pixels by default, so a scaleX of 1.5 gives 18sp text.
                tv.setTextSize(scaleX * 12.0f);
                tv.setTextColor(getResources().getColor(R.color.Gold));
                return v;
            }
        };

        // Append instruments to the list.
        list.clear();
        // Names are added in table order, so a click at position p refers to instrumentTable[p].
        for(int i = 0; i < instrumentTable.length; i++)
            list.add(instrumentTable[i].Name);

        lvInstrument = new ListView(context);
        lvInstrument.setAdapter(adapter);
        lvInstrument.setChoiceMode(ListView.CHOICE_MODE_NONE);

        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        // The one-pixel margin keeps the list off the edge, so the frame drawn in onDraw stays
        // visible.
        lp.setMargins(1,1,1,1);
        addView(lvInstrument,lp);

        // Listen to the click on a list item.
        lvInstrument.setOnItemClickListener(this);
    }

    public InstrumentInfo getInstrument()
    {
        return instrumentTable[index];
    }

    public void setInstrument(InstrumentInfo instInfo)
    {
        int i;

        // Find the instrument in the table.
        for(i = 0; i < instrumentTable.length; i++)
            if(instInfo != null && instrumentTable[i].Name.equals(instInfo.Name))
                break;

        // Not found, keep the current selection.
        if(i >= instrumentTable.length)
            return;

        // Yes, found! Then select the instrument.
        index = i;
        // Scrolls the list to the matched row; with CHOICE_MODE_NONE no row is shown as checked.
        lvInstrument.setSelection(i);
    }

    public static InstrumentInfo getInstrument(String instrumentName)
    {
        int i;

        // Find the instrument in the table.
        for(i = 0; i < instrumentTable.length; i++)
            if(instrumentTable[i].Name.equals(instrumentName))
                return instrumentTable[i];

        // Any name not in the table, including null because equals(null) is false, yields the
        // "[Unknown]" row.
        return instrumentTable[instrumentTable.length - 1]; // Default.
    }

    @Override
    public void onItemClick(AdapterView<?> parent,View view,int position,long id)
    {
        // The cast requires that this view was built with a TunerActivity as its Context; any
        // other context throws ClassCastException.
        TunerActivity tunerActivity = (TunerActivity)getContext();

        tunerActivity.instrument = instrumentTable[position];
        tunerActivity.bInstrument.setText(instrumentTable[position].Name);

        // The instrument and button text are set first so that applyInstrument works on the new
        // choice.
        tunerActivity.applyInstrument();

        tunerActivity.instrumentView.dismiss();
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // Draw the frame by the standard drawing.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.0f);

        // Subtracting one keeps the one-pixel stroke inside the view bounds, e.g. a 200-pixel wide
        // view gets its right edge at x = 199.
        canvas.drawRect(0.0f,0.0f,getWidth() - 1,getHeight() - 1,paint);
    }
}
