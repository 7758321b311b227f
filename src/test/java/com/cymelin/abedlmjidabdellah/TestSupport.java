/*
 * Shared machinery for this package's Robolectric tests. reset clears static state left in the
 * process. service keeps one ServiceController per class, and runServices passes each intent the
 * application started to that controller with a rising start id. waitFor repeats runServices and
 * main-looper steps until a condition holds, and Broadcasts.take builds on it to wait for a reply.
 * AudioHost serves generated MP3 bytes over HTTP on a loopback port chosen by the system; close
 * ends held responses and stops the server.
 */
package com.cymelin.abedlmjidabdellah;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Runs the app's services as Android would, one instance a class, serves audio on a free
 * loopback port and records local broadcasts.
 */
final class TestSupport {
    static final String PREFIX = "com.cymelin.abedlmjidabdellah.";
    /**
     * One controller per service class, so repeated intents reach the same instance, as on a
     * device; reset clears it.
     */
    private static final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    /**
     * reset does not touch it, so start ids keep rising across tests.
     */
    private static int startId;

    private TestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Forgets what an earlier test left in the process: services, static state, receivers. */
    static void reset() throws ReflectiveOperationException {
        services.clear();
        // With the singleton dropped, the next getInstance makes a new manager that has none of
        // the earlier receivers.
        clearStatic(LocalBroadcastManager.class, "mInstance");
        clearStatic(AudioCacheService.class, "cacheMaps");
        // getDeclaredField throws if a manager has no static field named currentPlaylist.
        for (Class<?> manager : PlaylistManagersTest.MANAGERS) clearStatic(manager, "currentPlaylist");
        AudioService.playlist = null;
        // Each data source gets an empty MediaInfo, so the shadow player accepts any source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    /**
     * Usable only on static fields of reference type, since it writes null.
     */
    private static void clearStatic(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        // Creates the service, running onCreate, on first use and returns the same instance after
        // that.
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService(type).create()).get();
    }

    /** Creates the audio cache service and makes it what bindService hands the activities. */
    static AudioCacheService bindCache() {
        AudioCacheService cache = service(AudioCacheService.class);
        // From here on, bindService for this component hands back this instance's binder.
        shadowOf(app()).setComponentNameAndServiceForBindService(
            new ComponentName(app(), AudioCacheService.class), cache.onBind(new Intent()));
        return cache;
    }

    /** Hands each intent started since the last call to its service, as Android does. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void runServices() throws ClassNotFoundException {
        // Drains the queue of started intents, including those started while earlier ones ran.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            // The class is read from the intent's component, so every started intent must be
            // explicit.
            Class type = Class.forName(intent.getComponent().getClassName());
            // Robolectric lists bindService's intent among the started ones; it has no action.
            if (type == AudioCacheService.class && intent.getAction() == null) continue;
            service(type);
            // Flags are 0 and each start gets the next id: the third intent handed out since the
            // class was loaded gets id 3.
            services.get(type).withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Runs services and the main looper until the condition holds; fails after ten seconds. */
    static void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            runServices();
            // Each pass moves the main looper's clock by 20 ms, so delayed posts run too; the real
            // sleep below gives background threads time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            // Checked after the condition, so a condition met on the last pass still succeeds.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    static RecyclerView trackList(AudioplayerActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Expects the content view's first child to be a ViewGroup whose second child is the list;
        // ShowScreen reads the status line from its first child.
        return (RecyclerView) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
    }

    /** Local broadcasts of the given actions, in the order they came. */
    static final class Broadcasts extends BroadcastReceiver {
        /**
         * Copy-on-write, so the loop in take never throws if a broadcast is added during it.
         */
        final List<Intent> received = new CopyOnWriteArrayList<>();

        static Broadcasts of(String... actions) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) filter.addAction(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            Broadcasts broadcasts = new Broadcasts();
            LocalBroadcastManager.getInstance(app()).registerReceiver(broadcasts, filter);
            return broadcasts;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }

        /** Waits for the first broadcast of the action not taken yet, and takes it. */
        Intent take(String action) throws Exception {
            // A one-slot array, so the lambda can hand out the intent it found.
            Intent[] found = new Intent[1];
            waitFor(() -> {
                for (Intent intent : received) {
                    if (intent.getAction().equals(action)) {
                        found[0] = intent;
                        // Removes only this one intent, so a second of the same action waits for
                        // the next take; remove returns true, which ends the wait.
                        return received.remove(intent);
                    }
                }
                return false;
            });
            return found[0];
        }
    }

    /**
     * An HTTP audio host on a free loopback port: tagged.mp3 and untagged.mp3, page.html (an HTML
     * page), and slow.mp3, which stops after its first 8 KiB until release is counted down.
     */
    static final class AudioHost implements AutoCloseable {
        /**
         * Built once: the 20-frame file with a tag holding title, artist and album, and genre byte
         * 8.
         */
        static final byte[] TAGGED = mp3("Tagged Title", "Test Artist", "Test Album", 8);
        static final byte[] UNTAGGED = mp3(null, null, null, 0);
        final CountDownLatch release = new CountDownLatch(1);
        private final HttpServer server;

        AudioHost() throws IOException {
            // Port 0 lets the system pick a free port, which url reads back.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            // A thread pool, so a slow.mp3 request held on the latch does not hold up other
            // requests.
            server.setExecutor(Executors.newCachedThreadPool());
            server.createContext("/", exchange -> {
                String name = exchange.getRequestURI().getPath().substring(1);
                // Any name other than page.html and untagged.mp3 gets the tagged file, with 40
                // extra frames in front for slow.mp3 and none otherwise; a slow body is 60 × 417 =
                // 25 020 bytes plus the 128-byte tag, 25 148 in all.
                byte[] body = name.equals("page.html") ? "<html></html>".getBytes(StandardCharsets.UTF_8)
                    : name.equals("untagged.mp3") ? UNTAGGED : mp3Padded(name.equals("slow.mp3") ? 40 : 0);
                exchange.getResponseHeaders().set("Content-Type", name.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
                // The full length is declared before any body byte, so a client knows the size
                // even while slow.mp3 is held.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    if (name.equals("slow.mp3")) {
                        out.write(body, 0, 8192);
                        out.flush();
                        // Waits at most ten seconds; the rest is sent when release is counted down
                        // or the wait times out.
                        release.await(10, TimeUnit.SECONDS);
                        out.write(body, 8192, body.length - 8192);
                    } else {
                        out.write(body);
                    }
                } catch (InterruptedException | IOException e) {
                    // An interrupted wait, or a write to a client that has gone away, ends the
                    // exchange.
                    exchange.close();
                }
            });
            server.start();
        }

        String url(String name) {
            return "http://localhost:" + server.getAddress().getPort() + "/" + name;
        }

        @Override
        public void close() {
            // Counted down first, so a held slow.mp3 handler can finish instead of waiting out its
            // ten seconds.
            release.countDown();
            // A delay of 0 stops the server without waiting for open exchanges.
            server.stop(0);
        }

        /** The tagged file, with extra silent frames in front. */
        private static byte[] mp3Padded(int extraFrames) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The padding goes in front, so the tag stays at the end of the file.
            out.writeBytes(frames(extraFrames));
            out.writeBytes(TAGGED);
            return out.toByteArray();
        }

        /** Silent MPEG-1 layer III frames, then an ID3v1 tag unless title is null. */
        static byte[] mp3(String title, String artist, String album, int genre) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.writeBytes(frames(20));
            if (title != null) {
                // The tag is 128 bytes: "TAG", then zero-filled 30-byte fields for title, artist
                // and album at offsets 3, 33 and 63, and the genre in the last byte.
                byte[] tag = new byte[128];
                System.arraycopy("TAG".getBytes(StandardCharsets.ISO_8859_1), 0, tag, 0, 3);
                String[] fields = {title, artist, album};
                for (int i = 0; i < 3; i++) {
                    byte[] field = fields[i].getBytes(StandardCharsets.ISO_8859_1);
                    System.arraycopy(field, 0, tag, 3 + 30 * i, field.length);
                }
                tag[127] = (byte) genre;
                out.writeBytes(tag);
            }
            return out.toByteArray();
        }

        private static byte[] frames(int count) {
            // Each frame is 417 bytes; only its first three header bytes are set and the rest stay
            // zero, so 20 frames take 8 340 bytes.
            byte[] frames = new byte[417 * count];
            for (int i = 0; i < count; i++) {
                frames[417 * i] = (byte) 0xFF;
                frames[417 * i + 1] = (byte) 0xFB;
                frames[417 * i + 2] = (byte) 0x90;
            }
            return frames;
        }
    }
}
