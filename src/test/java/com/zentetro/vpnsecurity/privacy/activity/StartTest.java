/*
 * Drives SplashActivity under Robolectric and checks which screen it starts next, using
 * TestSupport to start the app and read the next started intent. launch() creates the splash while
 * the app is still initializing and only then calls TestSupport.startApp(), so the splash must
 * wait; the other tests start the app first or press back. Whether the guide or the main screen
 * follows depends on the VIP-guide flag in AutoStartPrefs.
 */
package com.zentetro.vpnsecurity.privacy.activity;

import static com.zentetro.vpnsecurity.privacy.TestSupport.app;
import static com.zentetro.vpnsecurity.privacy.TestSupport.nextStarted;
import static com.zentetro.vpnsecurity.privacy.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.zentetro.vpnsecurity.privacy.TestSupport;
import com.zentetro.vpnsecurity.privacy.activity.iap.VipGuideActivity;
import com.zentetro.vpnsecurity.privacy.utils.AutoStartPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Starts the app from its launcher intent, as Android does, and returns the screen reached. */
    private ComponentName launch() {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launcher).create();
        // Creating the splash before startApp() is what puts it in the waiting case; this confirms
        // init has not run yet.
        assertTrue(app().isInitializing());
        TestSupport.startApp();
        splash.start().resume().visible();
        // Two seconds of main-looper time let the splash's delayed step run, after which it must
        // have finished and started the next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(splash.get().isFinishing());
        ComponentName reached = nextStarted().getComponent();
        System.out.println("Started from the launcher intent, reached " + reached.getClassName());
        return reached;
    }

    @Test
    public void firstStartShowsTheGuideThenTheMainScreen() {
        assertEquals(VipGuideActivity.class.getName(), launch().getClassName());
        // Setting up the guide is itself what records it as shown, so a later start would skip it.
        Robolectric.buildActivity(VipGuideActivity.class).setup();
        assertTrue(AutoStartPrefs.isVipGuideShown(app()));
    }

    @Test
    public void startAfterTheGuideWasSeenGoesToTheMainScreen() {
        AutoStartPrefs.markVipGuideShown(app());
        assertEquals(VpnMainActivity.class.getName(), launch().getClassName());
    }

    @Test
    public void splashCreatedAfterInitGoesOnAfterAShortWait() {
        AutoStartPrefs.markVipGuideShown(app());
        TestSupport.startApp();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Even with init done, the splash starts nothing at creation; it goes on only once the
        // looper advances.
        assertNull(nextStarted());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(VpnMainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void backOnTheSplashGoesOnAtOnce() {
        TestSupport.startApp();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // No guide flag is set here, so the screen reached at once is the guide rather than the
        // main screen.
        splash.onBackPressed();
        assertEquals(VipGuideActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
