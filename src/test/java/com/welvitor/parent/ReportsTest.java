/*
 * Robolectric tests that drive crash reporting, the image list, sharing, analytics, device status
 * and push calls, and the HTTP client against the base class's backend. Results are read where
 * each part leaves them: the backend's recorded reports and pushes, the stacktraces that
 * stacktraces() counts, and Robolectric's log, intent, looper and analytics shadows. Background
 * work is awaited with waitUntil, while HttpClient results are asserted right after sendRequest
 * returns.
 */
package com.welvitor.parent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.net.Uri;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dradaria.infra.callback.Callback;
import com.dradaria.infra.http.HttpCallback;
import com.dradaria.infra.http.HttpClient;
import com.dradaria.infra.http.MultipartRequest;
import com.dradaria.infra.http.Request;
import com.dradaria.infra.locator.ServiceLocator;
import com.welvitor.parent.adapter.ImageAdapter;
import com.welvitor.parent.adapter.ImageItem;
import com.welvitor.parent.api.DeviceStatusRequest;
import com.welvitor.parent.api.PushSender;
import com.welvitor.parent.devicecache.DeviceStatusCache;
import com.welvitor.parent.reporting.ExceptionReporter;
import com.welvitor.parent.view.MainActivity;
import com.welvitor.shared.event.AnalyticsEvent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import analytics.AnalyticsRecorder;

/**
 * Crash reports, images, sharing, analytics and the calls that post no event.
 */
public class ReportsTest extends AppTestBase {

    /**
     * The Robolectric application; the sharing test casts it to ParentApp.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void reportedAndUncaughtExceptionsAreFiledAndSentOnTheNextStart() throws Exception {
        // Set first, since the crash reports sent later must carry this token.
        ServiceLocator.get(com.welvitor.parent.settings.ObserverSettings.class).observerToken.set(TOKEN);
        final AtomicReference<Throwable> passedOn = new AtomicReference<>();
        // Set before the reporter is built, because the test expects the reporter to keep this
        // handler and pass uncaught exceptions on to it; set afterwards, it would replace the
        // reporter and the crash would go unfiled.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                passedOn.set(e);
            }
        });
        ExceptionReporter reporter = new ExceptionReporter(context);
        // Waits until the reporter's start-up pass has twice logged that it found nothing, so that
        // pass cannot send the two reports filed below before they are counted.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                int checked = 0;
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CrashReporter")) {
                    checked += item.msg.equals("No stacktrace to submit") ? 1 : 0;
                }
                return checked == 2;
            }
        });
        reporter.reportException(new IllegalStateException("kept running"));
        Thread crashing = new Thread() {
            @Override
            public void run() {
                throw new IllegalArgumentException("crashed");
            }
        };
        // join lets the uncaught handler finish before the assertions run.
        crashing.start();
        crashing.join();
        assertEquals("crashed", passedOn.get().getMessage());
        assertEquals(2, stacktraces().length);

        // A second reporter acts as the next start: it sends both filed stacktraces and deletes
        // them, so the wait needs two received reports and none left on disk.
        new ExceptionReporter(context);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return backend.crashReports.size() == 2 && stacktraces().length == 0;
            }
        });
        String sent = backend.crashReports.get(0) + backend.crashReports.get(1);
        assertTrue(sent.contains("kept running") && sent.contains("crashed"));
        assertEquals(TOKEN, new JSONObject(backend.crashReports.get(0)).getString("token"));
    }

    @Test
    public void imagesAreLoadedBlurredAndAMissingUrlIsReported() throws Exception {
        // A 40×40 checkerboard of 4-pixel squares: (x / 4 + y / 4) % 2 makes (0, 0) black and (4,
        // 0) white, so blurring it can only yield greys.
        Bitmap checks = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 40; y++) {
                checks.setPixel(x, y, (x / 4 + y / 4) % 2 == 0 ? Color.BLACK : Color.WHITE);
            }
        }
        File file = new File(context.getCacheDir(), "checks.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            checks.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MainActivity activity = launch(TOKEN);
        // The second item has no URL, the case that must be reported.
        ImageAdapter adapter = new ImageAdapter(activity,
                Arrays.asList(new ImageItem(1L, Uri.fromFile(file).toString()), new ImageItem(2L, null)));
        FrameLayout parent = new FrameLayout(activity);
        ImageAdapter.ImageViewHolder blurred = adapter.onCreateViewHolder(parent, 0);
        ImageAdapter.ImageViewHolder missing = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(blurred, 0);
        adapter.onBindViewHolder(missing, 1);
        // Only the item with no URL files a stacktrace, and it does so at once.
        assertEquals(1, stacktraces().length);

        final ImageView image = (ImageView) ((android.support.v7.widget.RecyclerView.ViewHolder) blurred).itemView
                .findViewById(R.id.img_suspicious);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Advances the main looper by 300 ms per check so the loader's posted work runs.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
                // Waits for the 300-pixel-wide bitmap that the loaded 40-pixel image is expected
                // to become, not for just any drawable.
                return image.getDrawable() instanceof BitmapDrawable
                        && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 300;
            }
        });
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // A blurred checkerboard is grey here, neither pure black nor pure white.
        int pixel = shown.getPixel(150, 150);
        assertNotEquals(Color.BLACK, pixel);
        assertNotEquals(Color.WHITE, pixel);
    }

    @Test
    public void sharingOffersTheTextAndTheStoreLink() {
        MainActivity activity = launch(null);
        ((ParentApp) context).shareApp(activity);
        // The started activity is a chooser; the send intent sits in its EXTRA_INTENT extra.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.share_subject), share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The store link follows the body text with nothing between them.
        assertEquals(activity.getString(R.string.share_body)
                        + "https://play.google.com/store/apps/details?id=com.welvitor.parent",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void analyticsEventsAndPagesReachTheMeasurementService() {
        // A static list kept across tests, so it is cleared before launching.
        List<Object[]> logged = AnalyticsRecorder.loggedEvents;
        logged.clear();
        launch(null);
        Bundle params = new Bundle();
        params.putString("error", "none");
        // Relies on the locator's Callback logging an AnalyticsEvent given to onCancel under the
        // event's name and parameters.
        ServiceLocator.get(Callback.class).onCancel(new AnalyticsEvent("tried", params));

        // First comes the screen view that the registration page logs when the app starts without
        // a token.
        Object[] page = logged.get(0);
        assertEquals("screen_view", page[0]);
        assertEquals("register", ((Bundle) page[1]).getString("screen_name"));
        Object[] last = logged.get(logged.size() - 1);
        assertEquals("tried", last[0]);
        assertEquals("none", ((Bundle) last[1]).getString("error"));
    }

    @Test
    public void aDeviceStatusIsRequestedAndAPushSent() throws Exception {
        assertNull(ServiceLocator.get(DeviceStatusCache.class).getDeviceStatus("child-ben"));
        new DeviceStatusRequest().requestDeviceStatus(context, TOKEN, "child-ben");
        new PushSender().sendPush(context, TOKEN, "child-ben", "locate", "where are you");
        // Both calls return before their requests finish.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ServiceLocator.get(DeviceStatusCache.class).getDeviceStatus("child-ben") != null
                        && backend.pushes.size() == 1;
            }
        });
        // The name comes from the seeded device's last status, which the backend sends as a JSON
        // string in last_data.
        assertEquals("Ben's tablet",
                ServiceLocator.get(DeviceStatusCache.class).getDeviceStatus("child-ben").deviceInfo.deviceName);
        assertEquals("where are you", backend.pushes.get(0).get("message").getAsString());
    }

    @Test
    public void theHttpClientTrustsOnlyThePrivateRootAndSendsForms() throws Exception {
        final AtomicReference<Object> outcome = new AtomicReference<>();
        HttpCallback callback = new HttpCallback() {
            @Override
            public void onSuccess(Request request) {
                outcome.set(request.getResponseBody());
            }

            @Override
            public void onFailure(Request request, Exception e) {
                outcome.set(e == null ? "failed" : e);
            }
        };
        // The locator's client is expected to trust the private root that signs the backend's
        // certificate, and to run callbacks before sendRequest returns.
        HttpClient client = ServiceLocator.get(HttpClient.class);
        client.sendRequest(new Request("https://api.example/v3/get_subjects.php").setMethod("POST")
                .setBody("{\"token\":\"token-eve\"}").setCallback(callback));
        // The seeded account for this token has no child devices.
        assertEquals("{\"code\":0,\"subjects\":[]}", outcome.get());
        // No backend handler serves this path, so the server answers 404, which reaches onFailure
        // with no exception.
        client.sendRequest(new Request("https://api.example/nothing").setCallback(callback));
        assertEquals("failed", outcome.get());

        // A newly built client lacks the private root, so the TLS handshake fails and its
        // exception reaches onFailure.
        new HttpClient().sendRequest(new Request("https://api.example/v3/get_subjects.php").setCallback(callback));
        assertTrue(outcome.get() instanceof javax.net.ssl.SSLHandshakeException);

        // A multipart form whose server answers 201 Created with no body.
        final AtomicReference<String> received = new AtomicReference<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                received.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                // A length of -1 sends no body; the client should report success with an empty
                // string.
                exchange.sendResponseHeaders(201, -1);
                exchange.close();
            }
        });
        server.start();
        final String address = "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
        client.sendRequest(new MultipartRequest() {
            {
                url = address;
                method = "POST";
                formFields.put("name", "Zoë");
            }
        }.setCallback(callback));
        server.stop(0);
        assertEquals("", outcome.get());
        // A text part: its name, a UTF-8 text/plain content type, a blank line, then the value.
        assertTrue(received.get().contains("name=\"name\"\r\nContent-Type: text/plain; charset=\"UTF-8\"\r\n\r\nZoë\r\n"));
    }
}
