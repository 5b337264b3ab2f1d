/*
 * Starts MainActivity under Robolectric on the device prepared by TestDevice and checks which
 * fragment fills the main container. Calling TestDevice.setUp before each test and tearDown after
 * it keeps that device state from leaking into other tests.
 */
package org.elnenor.token;

import static org.junit.Assert.assertTrue;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import org.elnenor.token.login.SplashFragment;
import org.elnenor.token.testsupport.TestDevice;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Before
    public void setUp() {
        TestDevice.setUp();
    }

    @After
    public void tearDown() {
        TestDevice.tearDown();
    }

    @Test
    public void startShowsTheSplashScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work queued on the main looper, so a fragment transaction posted during start
        // has committed before the container is read.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fl_main_activity);
        // The assertion message is the found fragment, or null, so a failure shows what was there
        // instead.
        assertTrue(String.valueOf(shown), shown instanceof SplashFragment);
    }
}
