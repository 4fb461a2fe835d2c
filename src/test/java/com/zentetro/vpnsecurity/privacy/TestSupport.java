package com.zentetro.vpnsecurity.privacy;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import co.allconnected.lib.stat.StatAgent;
import co.allconnected.lib.utils.UserState;

import com.android.billingclient.api.Store;
import com.zentetro.vpnsecurity.privacy.application.AppContext;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared steps of the tests: the app's start, waiting on the main looper, files and events. */
public final class TestSupport {
    private TestSupport() {
    }

    public static AppContext app() {
        return (AppContext) RuntimeEnvironment.getApplication();
    }

    /** Clears what the SDK and store stand-ins keep between tests, then lets AppContext finish. */
    public static void startApp() {
        UserState.user = null;
        Store.setProducts(null);
        Store.setPurchase(null);
        waitFor(() -> !app().isInitializing());
    }

    /** Runs the main looper until condition holds, for at most 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met in 10 s");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void writeFile(String name, String text) throws IOException {
        Files.write(new File(app().getFilesDir(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /** The events StatAgent logged, each as "name {values}". */
    public static List<String> events() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(StatAgent.TAG)) {
            events.add(item.msg);
        }
        return events;
    }
}
