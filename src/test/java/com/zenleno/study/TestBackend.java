package com.zenleno.study;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zenleno.study.server.StudyServer;

import java.net.URI;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test support: runs the back-end stand-in on the port of BuildConfig.API_BASE_URL, reads the SMS
 * codes it logs, and waits for the app's background work.
 */
public final class TestBackend {

    private static final Pattern SMS_CODE = Pattern.compile("(\\d{11}).*?(\\d{4})\\b");

    private StudyServer server;
    private volatile String lastSmsPhone;
    private volatile String lastSmsCode;
    private final Handler smsLog = new Handler() {
        @Override
        public void publish(LogRecord record) {
            String message = record.getMessage();
            Matcher matcher = message == null ? null : SMS_CODE.matcher(message);
            if (matcher != null && message.contains("SMS") && matcher.find()) {
                lastSmsPhone = matcher.group(1);
                lastSmsCode = matcher.group(2);
            }
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    public static int port() {
        return URI.create(BuildConfig.API_BASE_URL).getPort();
    }

    public TestBackend start() {
        server = StudyServer.start(port());
        Logger.getLogger("study-server").addHandler(smsLog);
        return this;
    }

    public void stop() {
        Logger.getLogger("study-server").removeHandler(smsLog);
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** The last code the server "sent" to the given phone number, or null. */
    public String smsCodeFor(String phone) {
        return phone.equals(lastSmsPhone) ? lastSmsCode : null;
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void await(String what, BooleanSupplier condition) {
        // Counts real sleeps: Robolectric's clock stands still unless a test moves it.
        for (int step = 0; step < 500; step++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** Runs the main looper for about the given real time, letting background work finish. */
    public static void settle(long millis) {
        for (long waited = 0; waited < millis; waited += 20) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            fail("interrupted");
        }
    }
}
