/*
 * Shows the start page as a portrait, full-screen screen that stays awake, with four buttons and a
 * banner ad pinned to the bottom centre. Each button press is routed by the button's tag string:
 * two tags start the tuner and metronome activities, one opens the help PDF, and one finishes this
 * activity. The help path copies Help.pdf from the app assets to internal storage, exposes it
 * through a FileProvider content URI and hands it to an activity that can view PDFs. If no such
 * activity is found, the user sees a toast message.
 */
package com.fenletec.smarttuner;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MainActivity extends AppCompatActivity implements View.OnClickListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Locking portrait means rotating the device does not switch this screen to a landscape
        // layout.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getSupportActionBar().hide();                   // Turn OFF the title bar.

        // Before calling setContentView(), set this flag to hide the status bar (full screen mode).
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Keeps the display on while this activity is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_main);

        ((Button)findViewById(R.id.Tuner)).setOnClickListener(this);
        ((Button)findViewById(R.id.Metronome)).setOnClickListener(this);
        ((Button)findViewById(R.id.Help)).setOnClickListener(this);
        ((Button)findViewById(R.id.Exit)).setOnClickListener(this);

        // Admob banner ad.
        AdManager.initializeAdmob(this);

        // Bottom to bottom plus start and end to the parent place the wrap-content banner at the
        // bottom, centred horizontally, inside the mainPage view.
        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomToBottom = ConstraintSet.PARENT_ID;
        lp.startToStart   = ConstraintSet.PARENT_ID;
        lp.endToEnd       = ConstraintSet.PARENT_ID;

        AdManager.makeAdmobBanner(this,R.id.mainPage,lp);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onClick(View view)
    {
        // Any view that is not a Button is ignored, so the tag is read only from buttons.
        if(!(view instanceof Button))
            return;

        String tag = (String)view.getTag();

        // A tag that matches none of the four causes no action but is still logged below.
        if(tag.equals("Tuner"))
            startActivity(new Intent(this,TunerActivity.class));
        else if(tag.equals("Metronome"))
            startActivity(new Intent(this,MetronomeActivity.class));
        else if(tag.equals("Help"))
            execHelpViewer();
        else if(tag.equals("Exit"))
            finish();

        Log.println(Log.DEBUG,"DEBUG",tag);
    }

    /**
     * Copies Help.pdf from the assets into internal storage until a copy succeeds; later calls
     * reuse that file. Then it opens the file in an external PDF viewer.
     */
    private void execHelpViewer()
    {
        //--- Copy from assets to internal storage. ----------------------------
        File file = new File(getFilesDir(),"Help.pdf");
        // An existing file is reused as is, so after one successful copy Help.pdf is never
        // refreshed from the assets.
        if(!file.exists()){
            // Read data from the asset.
            InputStream     input  = null;
            OutputStream    output = null;

            try{
                input  = getAssets().open("Help.pdf");
                output = new FileOutputStream(file.getAbsolutePath());
                int read;
                // Copies in 1024-byte chunks; read returns the number of bytes filled, or -1 at
                // the end of the asset.
                byte[] buffer = new byte[1024];

                // Write to the internal storage.
                while((read = input.read(buffer)) != -1){
                    output.write(buffer,0,read);
                }
            }catch(IOException ex){
                ex.printStackTrace();
                // A partial copy is not kept, so the next call copies again.
                file.delete();
            }finally{
                // This runs on both success and failure; the output is flushed before it is closed
                // so all written bytes reach the file.
                try{
                    if(input != null)
                        input.close();
                    if(output != null){
                        output.flush();
                        output.close();
                    }
                }catch (IOException ex){
                    ex.printStackTrace();
                }
            }
        }

        //-- Show PDFViewer. -------------------------------------------------
        Uri uri = FileProvider.getUriForFile(this,"com.fenletec.smarttuner",file);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri,"application/pdf");
        // The read grant lets the receiving viewer open the content URI without any access to this
        // app's private files.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try{
            // Make sure there is an activity that can handle this implicit intent.
            if(intent.resolveActivity(getPackageManager()) != null)
                startActivity(intent);
            else{
                // When no activity resolves the intent, the user gets a toast and a chooser is
                // still started.
                Toast.makeText(this,"PDF Viewer App is not installed.",Toast.LENGTH_SHORT).show();
                startActivity(Intent.createChooser(intent,"PDF Viewer..."));
            }
        }catch(ActivityNotFoundException ex){
            // Reached when startActivity finds no activity able to handle the intent.
            Toast.makeText(this,"No application available to view PDF",Toast.LENGTH_SHORT).show();
            ex.printStackTrace();
        }
    }
}
