package com.fenletec.smarttuner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its Android host here (README): starts the activity that the
 * manifest's launcher intent names, taps the buttons whose tags are given as arguments, in order
 * (following each screen that a tap opens), then prints what the screen holds and writes a PNG of
 * it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher
{
    public static void main(String[] args)
    {
        // The test runs in Robolectric's own class loader: the taps reach it as a property.
        System.setProperty("taps", String.join(" ", args));
        Result result = JUnitCore.runClasses(AppLauncher.class);
        for(Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        Activity activity = open(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));

        for(String tag : System.getProperty("taps", "").split(" ")){
            if(tag.isEmpty())
                continue;
            View view = activity.getWindow().getDecorView().findViewWithTag(tag);
            System.out.println("tap " + tag);
            tap(view);
            Intent started = shadowOf(activity).getNextStartedActivity();
            if(started != null && started.getComponent() != null)
                activity = open(started);
            else if(started != null)
                System.out.println("started " + started);
        }

        System.out.println("screen " + activity.getLocalClassName() + (activity.isFinishing() ? " (finished)" : ""));
        View root = activity.getWindow().getDecorView().getRootView();
        print(root);
        System.out.println("toast " + ShadowToast.getTextOfLatestToast());

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png").getAbsoluteFile();
        try(FileOutputStream out = new FileOutputStream(png)){
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture " + png);
    }

    private static Activity open(Intent intent) throws Exception
    {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** A finger's tap: down and up in the view's middle, then the main thread's queue runs. */
    static void tap(View view)
    {
        long now = SystemClock.uptimeMillis();
        for(int action : new int[]{ MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }){
            MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        ShadowLooper.idleMainLooper();
    }

    private static void print(View view)
    {
        if(view instanceof ViewGroup)
            for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
        else if(view.isShown())
            System.out.println("  " + view.getClass().getSimpleName() + " tag=" + view.getTag()
                    + (view instanceof TextView ? " text=\"" + ((TextView) view).getText() + "\"" : "")
                    + (view.isEnabled() ? "" : " (disabled)"));
    }
}
