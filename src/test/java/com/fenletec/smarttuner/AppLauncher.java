package com.fenletec.smarttuner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its Android host here (README): starts the activity that the
 * manifest's launcher intent names, taps the views whose tags or texts the property taps lists, in
 * order, following each screen that a tap opens; lets the app run for the property wait's
 * milliseconds; then prints what the screen holds and writes a PNG of it. The microphone hears a
 * sine of the property tone's Hz, else silence; the start tells how many samples reached the
 * speaker.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher
{
    public static void main(String[] args)
    {
        Result result = JUnitCore.runClasses(AppLauncher.class);
        for(Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception
    {
        String tone = System.getProperty("tone", "");
        if(!tone.isEmpty())
            ShadowAudioRecord.setSource(sine(Double.parseDouble(tone)));
        AtomicLong speaker = new AtomicLong();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> speaker.addAndGet(data.length / 2));

        Context context = RuntimeEnvironment.getApplication();
        Activity activity = follow(open(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())));

        for(String name : System.getProperty("taps", "").split(",")){
            if(name.isEmpty())
                continue;
            System.out.println("tap " + name);
            tap(find(name));
            activity = follow(activity);
        }
        for(long end = System.currentTimeMillis() + Long.getLong("wait", 0); System.currentTimeMillis() < end; Thread.sleep(10))
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);

        System.out.println("screen " + activity.getLocalClassName() + (activity.isFinishing() ? " (finished)" : ""));
        // The screen's window and the popups over it, each drawn at its place.
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        for(int i = windows.indexOf(root); i < windows.size(); i++){
            View window = windows.get(i);
            print(window);
            WindowManager.LayoutParams place = (WindowManager.LayoutParams) window.getLayoutParams();
            Canvas canvas = new Canvas(bitmap);
            canvas.translate(window == root ? 0 : place.x, window == root ? 0 : place.y);
            window.draw(canvas);
        }
        System.out.println("toast " + ShadowToast.getTextOfLatestToast());
        System.out.println("speaker " + speaker.get() + " samples");

        File png = new File("target/screen.png").getAbsoluteFile();
        try(FileOutputStream out = new FileOutputStream(png)){
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture " + png);
    }

    /** A microphone that hears a sine of this frequency, its blocks paced as they are recorded. */
    private static ShadowAudioRecord.AudioRecordSource sine(double hz)
    {
        return new ShadowAudioRecord.AudioRecordSource(){
            private long sample = 0;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking)
            {
                for(int i = 0; i < size; i++, sample++)
                    data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * hz * sample / 44100));
                try{
                    Thread.sleep(size * 1000L / 44100);
                }catch(InterruptedException e){
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        };
    }

    /** Opens the screen that the activity started, if any; tells of any other intent it started. */
    private static Activity follow(Activity activity) throws Exception
    {
        Intent started = shadowOf(activity).getNextStartedActivity();
        if(started == null)
            return activity;
        if(started.getComponent() == null){
            System.out.println("started " + started);
            return activity;
        }
        return follow(open(started));
    }

    private static Activity open(Intent intent) throws Exception
    {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The view shown with this tag or text on the topmost window, the one a finger reaches. */
    static View find(String name)
    {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        View found = find(windows.get(windows.size() - 1), name);
        if(found == null)
            throw new IllegalArgumentException("Nothing shown on top is called " + name);
        return found;
    }

    private static View find(View view, String name)
    {
        if(!view.isShown())
            return null;
        if(name.equals(view.getTag()) || view instanceof TextView && name.contentEquals(((TextView) view).getText()))
            return view;
        for(int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++){
            View found = find(((ViewGroup) view).getChildAt(i), name);
            if(found != null)
                return found;
        }
        // An item that a list holds but does not show: the list scrolls to it first, as a finger does.
        AdapterView<?> list = view instanceof AdapterView ? (AdapterView<?>) view : null;
        for(int i = 0; list != null && i < list.getCount(); i++)
            if((i < list.getFirstVisiblePosition() || i > list.getLastVisiblePosition()) && name.equals(String.valueOf(list.getItemAtPosition(i)))){
                list.setSelection(i);
                ShadowLooper.idleMainLooper();
                return find(view, name);
            }
        return null;
    }

    /**
     * A finger's tap on the middle of the view, given to its window; then the main thread runs for
     * as long as a list shows the press before its item's click.
     */
    static void tap(View view)
    {
        Rect shown = new Rect();
        view.getGlobalVisibleRect(shown);
        long now = SystemClock.uptimeMillis();
        for(int action : new int[]{ MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }){
            MotionEvent event = MotionEvent.obtain(now, now, action, shown.exactCenterX(), shown.exactCenterY(), 0);
            view.getRootView().dispatchTouchEvent(event);
            event.recycle();
        }
        ShadowLooper.idleMainLooper(ViewConfiguration.getPressedStateDuration(), TimeUnit.MILLISECONDS);
    }

    private static void print(View view)
    {
        if(view instanceof ViewGroup)
            for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
        else if(view.isShown())
            System.out.println("  " + view.getClass().getSimpleName() + " tag=" + view.getTag()
                    + (view instanceof TextView ? " text=\"" + ((TextView) view).getText() + "\"" : "")
                    + (view instanceof Checkable && ((Checkable) view).isChecked() ? " (checked)" : "")
                    + (view.isEnabled() ? "" : " (disabled)"));
    }
}
