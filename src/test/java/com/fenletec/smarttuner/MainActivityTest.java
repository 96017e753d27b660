/*
 * Drives the app's menu screen under Robolectric and checks what each of its buttons starts or
 * does. Before each test openMenu builds a fresh menu and idles it; a test then taps a view by its
 * tag through AppLauncher.tap and reads the intent that the tap started from the activity's record
 * of started activities. The Help test also turns the app's files folder into a plain file and
 * back, and overwrites the copied PDF, to check that Help still asks for a viewer when no copy can
 * be made, that it shares a byte-exact copy of the asset through a content URI, and that it reuses
 * an existing copy.
 */
package com.fenletec.smarttuner;

import android.content.Intent;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static com.fenletec.smarttuner.AppLauncher.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private MainActivity menu;

    @Before
    public void openMenu()
    {
        // setup() takes the activity through create, start and resume until it is visible; idling
        // the main looper then runs what the screen posted while opening, so the views are laid
        // out before any tap aims at their centre.
        menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    private Intent tapAndGetStarted(String tag)
    {
        // tap aims at the centre of the view's visible rectangle, so the view must be shown and
        // laid out. findViewWithTag gives null when no view has the tag, and the tap then fails.
        tap(menu.getWindow().getDecorView().findViewWithTag(tag));
        // getNextStartedActivity takes the oldest started intent off the record and gives null
        // when there is none, so successive calls in one test read successive starts.
        return shadowOf(menu).getNextStartedActivity();
    }

    @Test
    public void menuOpensFullScreenWithItsButtonsAndAFailedBanner()
    {
        for(String tag : new String[]{ "Tuner", "Metronome", "Help", "Exit" })
            assertNotNull(tag, menu.findViewById(R.id.mainPage).findViewWithTag(tag));
        // Full screen means two things here: the action bar is hidden and the window carries
        // FLAG_FULLSCREEN.
        assertFalse(menu.getSupportActionBar().isShowing());
        assertTrue((menu.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        ViewGroup page = menu.findViewById(R.id.mainPage);
        // The banner is checked by position: it must be the page's last child.
        assertTrue(page.getChildAt(page.getChildCount() - 1) instanceof AdView);
        // The latest toast reports the banner's failed load with the error code as the app words
        // it.
        assertEquals("AdFailed: 2", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tunerAndMetronomeOpenTheirScreens()
    {
        assertEquals(TunerActivity.class.getName(), tapAndGetStarted("Tuner").getComponent().getClassName());
        assertEquals(MetronomeActivity.class.getName(), tapAndGetStarted("Metronome").getComponent().getClassName());
    }

    @Test
    public void helpSharesThePdfOnceCopiedAndFallsBackToTheChooser() throws Exception
    {
        // A copy that cannot be made still lets the viewer be asked.
        File files = menu.getFilesDir();
        assertTrue(files.delete());
        // Nothing can be written into a plain file, so copying Help.pdf fails; the Help tap must
        // still start an intent.
        assertTrue(files.createNewFile());             // a file where the folder was
        assertNotNull(tapAndGetStarted("Help"));
        // The folder is restored so that the next Help can make its copy.
        assertTrue(files.delete());
        assertTrue(files.mkdir());

        Intent chooser = tapAndGetStarted("Help");
        // No PDF viewer is installed on the test host, so the app toasts and starts a chooser
        // whose EXTRA_INTENT holds the view intent.
        assertEquals("PDF Viewer App is not installed.", ShadowToast.getTextOfLatestToast());
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content://com.fenletec.smarttuner/files/Help.pdf", view.getData().toString());
        // The data URI names the copy under the app's own authority, and the read grant lets the
        // chosen viewer open it.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        File copy = new File(menu.getFilesDir(), "Help.pdf");
        byte[] asset = menu.getAssets().open("Help.pdf").readAllBytes();
        assertArrayEquals(asset, Files.readAllBytes(copy.toPath()));

        // A second Help reuses the copy that is there.
        try(FileOutputStream out = new FileOutputStream(copy)){
            // The copy is overwritten with a marker: if the next Help copied the asset again, the
            // marker would be gone.
            out.write("kept".getBytes());
        }
        assertNotNull(tapAndGetStarted("Help"));
        assertEquals("kept", new String(Files.readAllBytes(copy.toPath())));
    }

    @Test
    public void exitFinishesTheMenu()
    {
        tap(menu.findViewById(R.id.Exit));
        assertTrue(menu.isFinishing());
    }
}
