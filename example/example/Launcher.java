// The start (test scope): runs the app under Robolectric and plays Android's and Unity's part
// around it, and no more. It starts the backend stand-in, boots the app from the manifest,
// launches the manifest's launcher activity as Android would, then reads lines from standard
// input:
//   call Class.method args...   a Unity-facing call, as Unity's AndroidJavaClass makes it (Calls);
//                               call @n.method args... calls an object handed to the game as @n
//   screen                      texts and id names of the front activity, dialogs and popups
//   click <id name or text>     type <id name> <text>     back
//   js <[interface.]method> args...   the shown WebView's JavaScript interface, as its page calls it
//   page                        the shown WebView's page as a player reads it: text, links, form fields
//   link <text or address>      goes to one of its links   submit name=value...   fills its form and sends it
//   result <requestCode> <resultCode> [key=value | key:int=v | key:long=v | key:bool=v | data=uri]...
//   wait [ms]                   lets time pass (default 1000) while background answers come in
//   open <url>                  a browser opens a link (VIEW, BROWSABLE), as Android routes it
//   screenshot                  the system saves a screenshot into the media store
//   install <package>           another app (WeChat com.tencent.mm, QQ com.tencent.mobileqq) is on the device
// Android's part here: activities started, paused, stopped, finished and answered (launch modes,
// results), other apps' screens (answered with result/back), the permission dialog (click
// 允许/拒绝), WebView pages loading (fetched with OkHttp for page/link/submit; the WebViewClient is
// asked first), the app's own services bound, toasts ("toast> ..."), the media
// store (MediaStoreProvider), the screen-capture grant and the recorder's file (ScreenCapture).
// Arguments key=value on the command line override app-info keys, meta.name=value the manifest's
// meta-data (see overrides).
// Unity's UnitySendMessage is printed by the UnityPlayer stand-in itself ("unity> ...").
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.sydelix.lcm.base.utils.LCMAppInfoUtils;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.FormElement;
import org.jsoup.nodes.TextNode;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Holds the command-line entry point, the JUnit test that Robolectric runs, and Device, which
 * plays Android and the game around the app. Control runs main → JUnitCore → Start.run →
 * Device.run. Inside the test, the same Device answers every command read from standard input
 * until input ends.
 */
public class Launcher {

    /** Unity-facing classes by the simple names the game uses. */
    private static final Map<String, String> NAMES = Map.of(
            "LCMUnityProxy", "com.sydelix.lcm.sdk.unity.LCMUnityProxy",
            "PlatformTool", "com.solbenor.plugins.PlatformTool",
            "GameActivity", "com.solbenor.plugins.ui.GameActivity",
            "LocalNotificationManager", "com.sydelix.lcm.localnotification.LocalNotificationManager",
            "ShieldSDK", "com.sydelix.shieldsdk.ShieldSDK");

    /**
     * Order matters here. Both properties are set, and the backend is listening, before JUnitCore
     * runs Start, so the app finds them when it boots inside the test. The backend stops only
     * after the whole run has returned.
     */
    public static void main(String[] args) throws Exception {
        // The sandbox loads its own copy of this class, so the arguments go through a property.
        System.setProperty("example.args", String.join("\n", args));
        // bindService creates and binds the app's own services, as Android does.
        System.setProperty("robolectric.bindRealServices", "true");
        backend.BackendServer server = new backend.BackendServer();
        server.start();
        // Device.step catches and prints errors in commands, so a failure reported here comes from
        // booting, from overrides or from reading input.
        Result result = new JUnitCore().run(Start.class);
        for (Failure f : result.getFailures()) {
            // The traces go to standard error, apart from the command transcript on standard
            // output.
            System.err.println(f.getTrace());
        }
        server.stop();
        // The exit status is 0 only when the one test passed, else 1. System.exit also ends the
        // process while threads are still alive, such as the looper threads offMain starts.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Before run is called, Robolectric builds the app's Application from its manifest.
     * ScreenCapture.Recorder is installed as a shadow for the whole session.
     */
    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = ScreenCapture.Recorder.class)
    public static class Start {
        /**
         * The one test lasts the whole session, because Device.run returns only at the end of
         * standard input.
         */
        @Test
        public void run() throws Exception {
            new Device().run();
        }
    }

    /** An activity Android runs for the app, and who started it for which request code. */
    static final class Entry {
        /**
         * The controller drives the activity through its lifecycle. Every move goes through the
         * methods below so the flags stay in step with it.
         */
        ActivityController<? extends Activity> c;
        /**
         * This is the entry that was on top when this one started. It is null for the launcher
         * activity, and remove uses it to decide who gets this entry's result.
         */
        Entry caller;
        /**
         * This is -1 when the activity was not started for a result; start is handed -1 for
         * launches and for open.
         */
        int requestCode;
        /**
         * These flags make each lifecycle move happen at most once. For example, stop on an entry
         * that is already paused skips onPause and only calls onStop.
         */
        boolean resumed, stopped;

        Activity a() {
            return c.get();
        }

        /**
         * Only a resumed activity is paused, so calling pause twice has no further effect.
         */
        void pause() {
            if (resumed) c.pause();
            resumed = false;
        }

        /**
         * Pausing first keeps Android's order, onPause before onStop, even when the caller jumps
         * straight to stop.
         */
        void stop() {
            pause();
            if (!stopped) c.stop();
            stopped = true;
        }

        /**
         * Only a stopped activity is restarted. A paused one goes straight back to onResume
         * through resume.
         */
        void restart() {
            if (stopped) c.restart();
            stopped = false;
        }

        /**
         * Going through restart means a stopped entry passes onRestart and then onResume, and a
         * merely paused one only gets onResume.
         */
        void resume() {
            restart();
            if (!resumed) c.resume();
            resumed = true;
        }
    }

    /**
     * A command body that may throw. step runs it, prints any error and lets the session go on.
     */
    interface Step {
        void run() throws Exception;
    }

    /** A page as the backend answered it: its address (after redirects), status and HTML. */
    record Page(String url, int code, String html) {
        Document doc() {
            return Jsoup.parse(html, url);
        }
    }

    /**
     * The simulated device: one activity stack, at most one other app's screen or permission
     * dialog in front, and the looper threads and WebView state shared by the commands. All
     * commands run on the test thread; only offMain bodies run elsewhere.
     */
    static final class Device {
        /**
         * The Application Robolectric created from the manifest. It is set once at the start of
         * run.
         */
        private Application app;
        /**
         * The app's running activities, bottom first. top() is the last entry, and entries leave
         * only through remove.
         */
        private final List<Entry> stack = new ArrayList<>();
        /**
         * Every activity ever built, never removed. activities() reads started intents through the
         * latest one, and the window code uses it to tell which decor view belongs to which
         * activity.
         */
        private final List<Activity> launched = new ArrayList<>();
        /**
         * While this is set, the app is covered. back, result or a permission click clears it, and
         * remove does not resume the entry below in the meantime.
         */
        private Intent outside;          // another app's screen in front, started by the app
        /**
         * The request code the other app must answer, or -1.
         */
        private int outsideRequest;
        /**
         * Who started the other screen. Its answer goes to this entry while it is still on the
         * stack.
         */
        private Entry outsideCaller;
        /**
         * The count of toasts already printed, so each settle prints only a new one.
         */
        private int toasts;
        /**
         * One Handler per thread name, created on first use and reused by later calls.
         */
        private final Map<String, Handler> threads = new HashMap<>();
        /**
         * WebViews that have already been given their first page load, so pages() handles each
         * view once. Later loads come from go and submit.
         */
        private final List<View> engines = new ArrayList<>();
        private final Map<WebView, Page> posted = new HashMap<>();   // each view's answer to its last form post
        /**
         * Real HTTP from the JVM, shared by page, link and submit. The views themselves load
         * nothing under Robolectric.
         */
        private static final OkHttpClient HTTP = new OkHttpClient();

        void run() throws Exception {
            // Robolectric has already created and started the Application when the test begins.
            app = RuntimeEnvironment.getApplication();
            System.out.println("android> application " + app.getClass().getName());
            // The overrides are applied before the launcher activity starts, so the app reads the
            // overridden values from its first screen on.
            overrides(System.getProperty("example.args", ""));
            // The media provider is registered under the media store's authority, so the insert in
            // screenshot and the app's media queries reach it.
            Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
            // This is the manifest's MAIN/LAUNCHER activity. It is null when the manifest declares
            // none.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (launch == null) {
                System.out.println("android> the manifest has no launcher activity");
            } else {
                // Request code -1 means the launcher is not started for a result. step then
                // settles whatever its start-up started or finished.
                step(() -> start(launch, -1));
            }
            System.out.println("example> ready");
            // When input is piped in rather than typed, each command is echoed, so the output
            // reads as a transcript.
            boolean echo = System.console() == null;
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                if (echo) System.out.println("> " + line);
                // The first word is the command and the trimmed remainder is its arguments. For
                // example, "click  OK" gives cmd "click" and rest "OK".
                String cmd = line.split("\\s+", 2)[0];
                String rest = line.substring(cmd.length()).trim();
                // Each line runs inside step, so one failing command prints its error and the next
                // line is still read.
                step(() -> command(cmd, rest));
            }
        }

        /**
         * App-info keys and meta.<name> meta-data from the command line. env is saved where LCMAppInfoUtils reads
         * its debug overrides (ChangeEnvSpUtils), so it lasts; sandbox stays false; every key is also put into the
         * loaded app-info map, which LCMAppInfoUtils hands out and keeps until SDKApplication.clear.
         */
        private void overrides(String args) {
            // Each argument comes on its own line of the property. For example, "env=test" sets
            // key env to "test", and "a=b=c" sets key a to "b=c", since only the first '=' splits.
            Map<String, String> info = LCMAppInfoUtils.loadAppInfo(app);
            for (String a : args.split("\n")) {
                int eq = a.indexOf('=');
                if (a.isBlank()) continue;
                // A line with no '=', or with '=' as its first character, is reported and skipped,
                // and so is any sandbox= line.
                if (eq <= 0 || a.startsWith("sandbox=")) {
                    System.out.println("example> ignored argument " + a + " (want key=value; sandbox stays false)");
                    continue;
                }
                String key = a.substring(0, eq), value = a.substring(eq + 1);
                if (key.startsWith("meta.")) {
                    // a build whose manifest has other meta-data (aapt types true/false as booleans)
                    Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
                    // Only the exact texts true and false become booleans. Every other value,
                    // numbers included, is stored as a string, so the app finds, for example, "5"
                    // as a string and not as an int.
                    if (value.equals("true") || value.equals("false")) meta.putBoolean(key.substring(5), Boolean.parseBoolean(value));
                    else meta.putString(key.substring(5), value);
                    System.out.println("android> meta-data " + key.substring(5) + "=" + value);
                    continue;
                }
                // Ordinary keys go into the map loadAppInfo returned. The app then sees them
                // wherever it reads app info from that map.
                info.put(key, value);
                if (key.equals("env")) {
                    // env is also written to the stored override setting, so it applies wherever
                    // the app reads that setting and not only from the map.
                    LCMAppInfoUtils.ChangeEnvSpUtils.getInstance(app).setCommonString(LCMAppInfoUtils.ChangeEnvSpUtils.CONFIG_ENV, value);
                }
                System.out.println("android> appinfo " + key + "=" + value);
            }
        }

        private void command(String cmd, String rest) throws Exception {
            switch (cmd) {
                case "call" -> call(rest);
                case "screen" -> screen();
                case "click" -> click(rest);
                case "type" -> type(rest);
                case "back" -> back();
                case "js" -> js(rest);
                case "page" -> page();
                case "link" -> link(rest);
                case "submit" -> submit(rest);
                case "result" -> result(rest);
                // Without a number, wait lasts 1000 ms. A non-numeric argument throws and step
                // prints the error.
                case "wait" -> waitFor(rest.isEmpty() ? 1000 : Long.parseLong(rest));
                // The browser's intent goes through the same resolution as the app's own starts.
                // It reaches the app's activity when a filter there matches, and is shown as
                // another app's screen otherwise.
                case "open" -> start(new Intent(Intent.ACTION_VIEW, Uri.parse(rest)).addCategory(Intent.CATEGORY_BROWSABLE), -1);
                case "screenshot" -> screenshot();
                case "install" -> install(rest);
                default -> System.out.println("error> commands: call screen click type back js page link submit result wait open screenshot install");
            }
        }

        /**
         * Only a bare package is registered, with no activities. The app's package queries find
         * it, but intents still do not resolve to it.
         */
        private void install(String pkg) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
            System.out.println("example> " + pkg + " installed");
        }

        // ---- stepping: the main looper, started and finished activities, toasts

        private void step(Step s) {
            // Throwable is caught, Errors included, so an assertion or linkage error in the app
            // does not end the session.
            try {
                s.run();
            } catch (Throwable e) {
                error(e);
            }
            // settle runs even after a failure, so whatever the command did start before it threw
            // still gets launched and shown.
            settle();
        }

        /**
         * Each round idles the main looper, launches or finishes activities, and gives new
         * WebViews their loads. It stops at the first round that changes nothing, or after 20
         * rounds, so activities that keep starting one another cannot hang the session.
         */
        private void settle() {
            for (int i = 0; i < 20; i++) {
                idle();
                boolean changed = false;
                try {
                    // The non-short-circuit | makes pages() run in the same round even when
                    // activities() already reported a change.
                    changed = activities() | pages();
                } catch (Throwable e) {
                    error(e);
                }
                if (!changed) break;
            }
            // Only the latest toast text is printed. If a step showed two toasts, the first one's
            // text does not appear.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast> " + ShadowToast.getTextOfLatestToast());
            }
        }

        /**
         * idle runs every main-looper task due at the current emulated time and does not move the
         * clock forward; delayed tasks wait for waitFor.
         */
        private void idle() {
            try {
                shadowOf(Looper.getMainLooper()).idle();
            } catch (Throwable e) {
                error(e);
            }
        }

        /**
         * Real time and the looper's clock advance together in 50 ms slices, so answers from real
         * background threads and delayed main-looper tasks both come in. For example, wait 120
         * runs three slices, at t=0, 50 and 100, which is 150 ms in all.
         */
        private void waitFor(long ms) throws InterruptedException {
            for (long t = 0; t < ms; t += 50) {
                Thread.sleep(50);
                try {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                } catch (Throwable e) {
                    error(e);
                }
                settle();
            }
        }

        private static void error(Throwable e) {
            while (e instanceof InvocationTargetException && e.getCause() != null) e = e.getCause();
            System.out.println("error> " + e);
            e.printStackTrace();
        }

        /** Launches what the app started and ends what it finished; true when anything changed. */
        private boolean activities() throws Exception {
            boolean changed = false;
            if (!launched.isEmpty()) {
                // Started intents are read through the shadow of the most recently launched
                // activity.
                ShadowActivity any = shadowOf(launched.get(launched.size() - 1));
                List<ShadowActivity.IntentForResult> started = new ArrayList<>();
                for (ShadowActivity.IntentForResult r; (r = any.getNextStartedActivityForResult()) != null; ) {
                    // Each result is put at the front of the list, so they are started in the
                    // reverse of the order the shadow hands them out.
                    started.add(0, r);
                }
                while (shadowOf(app).getNextStartedActivity() != null) {
                    // the same starts, recorded twice by Robolectric
                }
                // Each recorded start goes through start with its request code. An intent started
                // without a result gives that method its own request code, as recorded.
                for (ShadowActivity.IntentForResult r : started) {
                    start(r.intent, r.requestCode);
                    changed = true;
                }
            }
            // The scan runs from the top down, and the size check keeps the index valid while
            // entries are being removed.
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (i < stack.size() && stack.get(i).a().isFinishing()) {
                    // resumeBelow is true here, so when the finishing entry is on top, the one
                    // below comes back and gets its result.
                    remove(stack.get(i), true);
                    changed = true;
                }
            }
            return changed;
        }

        /** The WebView engine's part: each WebView's pages load and finish (Robolectric loads nothing). */
        private boolean pages() throws ReflectiveOperationException {
            boolean changed = false;
            for (View root : windows()) {
                List<View> found = new ArrayList<>();
                collect(root, x -> x instanceof WebView, found);
                for (View v : found) {
                    if (engines.contains(v)) continue;
                    engines.add(v);
                    ShadowWebView s = shadowOf((WebView) v);
                    // This runs the clients' success callbacks for the view's current load. Then,
                    // when the view has a URL, the page load for that address is performed as
                    // well.
                    s.performSuccessfulPageLoadClientCallbacks();
                    if (s.getLastLoadedUrl() != null) loaded(s, s.getLastLoadedUrl());
                    changed = true;
                }
            }
            return changed;
        }

        /** The engine's part of a load: the page starts and finishes (the clients' callbacks). */
        private static void loaded(ShadowWebView s, String url) throws ReflectiveOperationException {
            // The method is reached by reflection with setAccessible, whatever its access level.
            // If Robolectric lacks it, NoSuchMethodException goes to the caller.
            Method load = ShadowWebView.class.getDeclaredMethod("performSuccessfulPageLoad", String.class);
            load.setAccessible(true);
            load.invoke(s, url);
        }

        /**
         * A depth-first walk that visits a parent before its children and also descends into
         * hidden views. find, by contrast, skips hidden subtrees.
         */
        private static void collect(View v, Predicate<View> match, List<View> out) {
            if (match.test(v)) out.add(v);
            if (v instanceof ViewGroup g) {
                for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), match, out);
            }
        }

        private Entry top() {
            return stack.isEmpty() ? null : stack.get(stack.size() - 1);
        }

        private Activity front() {
            return stack.isEmpty() ? null : top().a();
        }

        /** Android's answer to startActivity(ForResult): the app's own activity, or another app. */
        private void start(Intent intent, int requestCode) throws Exception {
            Entry caller = top();
            ComponentName cn = intent.getComponent();
            if (cn == null) {
                ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
                if (ri != null && ri.activityInfo != null) cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
            }
            if (cn == null || !cn.getPackageName().equals(app.getPackageName())) {
                leave(intent, requestCode, caller);
                return;
            }
            // The class must be on the test's class path. asSubclass throws ClassCastException
            // when the component is not an Activity.
            Class<? extends Activity> cls = Class.forName(cn.getClassName()).asSubclass(Activity.class);
            int mode = ActivityInfo.LAUNCH_MULTIPLE;
            try {
                mode = app.getPackageManager().getActivityInfo(new ComponentName(app, cls), 0).launchMode;
            } catch (PackageManager.NameNotFoundException ignored) {
                // not in the manifest: a standard activity
            }
            // singleTop reuses only an instance that is already on top. singleTask, singleInstance
            // and FLAG_ACTIVITY_CLEAR_TOP all clear everything above an existing instance and
            // reuse it.
            boolean singleTop = mode == ActivityInfo.LAUNCH_SINGLE_TOP || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
            boolean clearTop = mode == ActivityInfo.LAUNCH_SINGLE_TASK || mode == ActivityInfo.LAUNCH_SINGLE_INSTANCE
                    || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
            Entry existing = null;
            // The last match wins, so the highest unfinished instance of the class is reused.
            for (Entry e : stack) if (e.a().getClass() == cls && !e.a().isFinishing()) existing = e;
            // By operator precedence this reads clearTop || (singleTop && existing == caller). For
            // example, with stack [Main, Web(singleTask), Pay], starting Web removes Pay and
            // brings Web back through onNewIntent.
            if (existing != null && (clearTop || singleTop && existing == caller)) {
                while (top() != existing) remove(top(), false);
                // The order pause, restart, new intent, resume follows Android: onNewIntent
                // arrives between onPause and onResume.
                existing.pause();
                existing.restart();
                existing.c.newIntent(intent);
                existing.resume();
                return;
            }
            // The caller is paused before the new activity is created and stopped only after it is
            // resumed, matching Android's onPause, then the new activity's creation through
            // onResume, then onStop.
            if (caller != null) caller.pause();
            Entry e = new Entry();
            // The activity is built with the intent, so its getIntent() returns what the app
            // started.
            e.c = Robolectric.buildActivity(cls, intent);
            e.caller = caller;
            e.requestCode = requestCode;
            stack.add(e);
            launched.add(e.a());
            System.out.println("android> start " + cls.getName() + (requestCode >= 0 ? " for request " + requestCode : ""));
            // setup takes the activity through create, start, post-create, resume and making it
            // visible.
            e.c.setup();
            e.resumed = true;
            if (caller != null) caller.stop();
        }

        /** Another app's screen covers the app until `back` or `result`; the permission dialog until `click`. */
        private void leave(Intent intent, int requestCode, Entry caller) {
            // A permission request is only paused over, like a dialog. Another app's screen stops
            // the caller, because it covers it fully.
            if (askingPermissions(intent)) {
                outside = intent;
                outsideRequest = requestCode;
                outsideCaller = caller;
                if (caller != null) caller.pause();
                String[] perms = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                boolean held = true;
                // Permissions already held are answered at once with a grant, and no dialog is
                // shown. An empty list also counts as held.
                for (String perm : perms) held &= app.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
                if (held) permissions(true);
                else System.out.println("android> permission dialog for " + Arrays.toString(perms) + " -- click 允许 or 拒绝");
                return;
            }
            // The extras' keys are printed sorted, so the output is the same from run to run.
            System.out.println("android> another app: " + intent + (intent.getExtras() != null ? " extras " + new TreeSet<>(intent.getExtras().keySet()) : "")
                    + (requestCode >= 0 ? " -- answer with: result " + requestCode + " <resultCode> [key=value...], or back" : " -- back returns"));
            outside = intent;
            outsideRequest = requestCode;
            outsideCaller = caller;
            if (caller != null) caller.stop();
        }

        private static boolean askingPermissions(Intent intent) {
            // This returns false for a null intent, so it can be asked while nothing is in front.
            return intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction());
        }

        /** The user's answer in Android's permission dialog, handed back as Android does. */
        private void permissions(boolean allow) {
            // Every permission in the request gets the same answer, all granted or all denied.
            String[] perms = outside.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            int[] results = new int[perms.length];
            Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            // The shadow application is updated, so later checkSelfPermission calls agree with the
            // answer.
            if (allow) shadowOf(app).grantPermissions(perms);
            else shadowOf(app).denyPermissions(perms);
            Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, perms)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
            Entry caller = outsideCaller;
            outside = null;
            System.out.println("android> permissions " + (allow ? "granted " : "denied ") + Arrays.toString(perms));
            // When the caller is gone, the answer is recorded and nothing is delivered.
            if (caller == null || !stack.contains(caller)) return;
            caller.restart();
            // Android routes a result whose who string has this prefix to
            // onRequestPermissionsResult, not to onActivityResult. The caller was only paused, so
            // restart just above has no effect.
            shadowOf(caller.a()).internalCallDispatchActivityResult("@android:requestPermissions:", outsideRequest, Activity.RESULT_OK, data);
            if (caller == top()) caller.resume();
        }

        /** Ends e; the one below comes back, with e's result when e was started for one. */
        private void remove(Entry e, boolean resumeBelow) {
            // The result is delivered right away with callOnActivityResult, unless e was on top,
            // the below should come back, its caller is now the top and no other app covers it. In
            // that case comeBack hands the result over between restart and resume. For example,
            // with [A, B for request 7 from A], when B finishes A gets onActivityResult(7, …)
            // before its onResume.
            boolean wasTop = e == top();
            e.pause();
            stack.remove(e);
            ShadowActivity s = shadowOf(e.a());
            // This is -1 when e was not started for a result or its caller has already left the
            // stack.
            int code = e.requestCode >= 0 && e.caller != null && stack.contains(e.caller) ? e.requestCode : -1;
            if (code >= 0 && !(wasTop && resumeBelow && e.caller == top() && outside == null)) {
                shadowOf(e.caller.a()).callOnActivityResult(code, s.getResultCode(), s.getResultIntent());
                // The code is reset after direct delivery, so comeBack below does not deliver the
                // result a second time.
                code = -1;
            }
            if (wasTop && resumeBelow && top() != null && outside == null) {
                comeBack(top(), code, s.getResultCode(), s.getResultIntent());
            }
            // e is stopped and destroyed only after the one below has come back, in Android's
            // order for finishing activities.
            e.stop();
            e.c.destroy();
            System.out.println("android> finished " + e.a().getClass().getName());
            if (stack.isEmpty()) System.out.println("android> no activity left");
        }

        /** e comes to the front again: restarted, given the result, resumed. */
        private void comeBack(Entry e, int requestCode, int resultCode, Intent data) {
            // The result arrives after the restart and before onResume, where Android delivers it.
            e.restart();
            if (requestCode >= 0) shadowOf(e.a()).callOnActivityResult(requestCode, resultCode, data);
            e.resume();
        }

        // ---- Android's hand-back of another app's answer

        private void result(String rest) {
            String[] p = rest.split("\\s+");
            int requestCode = Integer.parseInt(p[0]);
            // The result code defaults to ok when it is left out. Any other word is parsed as a
            // number, so "-1" and "0" also work.
            int resultCode = switch (p.length > 1 ? p[1].toLowerCase() : "ok") {
                case "ok" -> Activity.RESULT_OK;
                case "cancel", "canceled", "cancelled" -> Activity.RESULT_CANCELED;
                default -> Integer.parseInt(p[1]);
            };
            Intent data = new Intent();
            for (int i = 2; i < p.length; i++) {
                int eq = p[i].indexOf('=');
                String key = p[i].substring(0, eq), value = p[i].substring(eq + 1);
                if (key.equals("data")) data.setData(Uri.parse(value));
                else if (key.endsWith(":int")) data.putExtra(key.substring(0, key.length() - 4), Integer.parseInt(value));
                else if (key.endsWith(":long")) data.putExtra(key.substring(0, key.length() - 5), Long.parseLong(value));
                else if (key.endsWith(":bool")) data.putExtra(key.substring(0, key.length() - 5), Boolean.parseBoolean(value));
                else data.putExtra(key, value);
            }
            // the screen-capture dialog's "allow" carries the projection token
            if (resultCode == Activity.RESULT_OK && outside != null
                    && outside.filterEquals(app.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent())) {
                // filterEquals compares action, data, type, class and categories, not extras, so
                // any screen-capture request intent matches.
                data.putExtras(ScreenCapture.grant());
            }
            // The answer goes to whoever started the other app, when that entry is still on the
            // stack, and otherwise to the top activity.
            Entry target = outside != null && outsideCaller != null && stack.contains(outsideCaller) ? outsideCaller : top();
            outside = null;
            if (target == null) {
                System.out.println("error> no activity to answer");
            } else if (target == top()) {
                // Only the top entry goes through restart and resume. An entry lower down just
                // gets onActivityResult.
                comeBack(target, requestCode, resultCode, data);
            } else {
                shadowOf(target.a()).callOnActivityResult(requestCode, resultCode, data);
            }
        }

        // ---- the system saving a screenshot: a PNG of the front window, the screen's size, under
        // Pictures/Screenshots, added to the media store (whose observers hear it)

        private void screenshot() throws IOException {
            Point size = new Point();
            // The bitmap has the display's full real size. It stays blank when no activity is in
            // front.
            app.getSystemService(WindowManager.class).getDefaultDisplay().getRealSize(size);
            Bitmap shot = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
            if (front() != null) front().getWindow().getDecorView().draw(new Canvas(shot));
            String dir = Environment.DIRECTORY_PICTURES + "/Screenshots";
            File file = new File(Environment.getExternalStoragePublicDirectory(dir),
                    "Screenshot_" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            ContentValues row = new ContentValues();
            row.put(MediaStore.MediaColumns.DATA, file.getPath());
            row.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            row.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
            row.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            row.put(MediaStore.MediaColumns.WIDTH, size.x);
            row.put(MediaStore.MediaColumns.HEIGHT, size.y);
            // DATE_ADDED is stored in seconds, as the media store keeps it.
            row.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
            // The row goes to the MediaStoreProvider registered in run, so observers registered on
            // the images URI get notified.
            Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
            System.out.println("android> screenshot " + file + " " + size.x + "x" + size.y + " -> " + uri);
        }

        // ---- the screen: windows of the front activity, its dialogs and popups

        private List<View> windows() {
            // Windows are listed in the window manager's order, filtered to the front activity's
            // own windows and windows with no activity. Shown dialogs missing from that list are
            // added after, and find later searches the list from its end.
            List<View> out = new ArrayList<>();
            Activity front = front();
            try {
                WindowManagerGlobal g = WindowManagerGlobal.getInstance();
                for (String name : g.getViewRootNames()) {
                    View v = g.getRootView(name);
                    if (v != null && v.getVisibility() == View.VISIBLE && shows(v, front)) out.add(v);
                }
            } catch (Throwable e) {
                // When the window manager's roots cannot be read, only the front activity's own
                // window is used.
                if (front != null) out.add(front.getWindow().getDecorView());
            }
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                View v = d.getWindow() == null ? null : d.getWindow().peekDecorView();
                if (d.isShowing() && v != null && !out.contains(v) && shows(v, front)) out.add(v);
            }
            return out;
        }

        /** A window shows when it belongs to the front activity or to no activity. */
        private boolean shows(View root, Activity front) {
            // A decor view that belongs to a launched activity shows only when that activity is in
            // front.
            for (Activity a : launched) {
                if (a.getWindow() != null && a.getWindow().peekDecorView() == root) return a == front;
            }
            Context c = root.getContext();
            while (!(c instanceof Activity) && c instanceof ContextWrapper w) c = w.getBaseContext();
            return !(c instanceof Activity) || c == front;
        }

        private void screen() {
            if (outside != null && !askingPermissions(outside)) System.out.println("(another app in front: " + outside + ")");
            if (front() == null) System.out.println("(no activity)");
            for (View root : windows()) {
                // The title starts as the window's own title. A dialog's class replaces it, and an
                // activity's class replaces that.
                String title = root.getLayoutParams() instanceof WindowManager.LayoutParams lp ? String.valueOf(lp.getTitle()) : "window";
                for (Dialog d : ShadowDialog.getShownDialogs()) {
                    if (d.getWindow() != null && d.getWindow().peekDecorView() == root) title = "dialog " + d.getClass().getName();
                }
                for (Activity a : launched) {
                    if (a.getWindow() != null && a.getWindow().peekDecorView() == root) title = a.getClass().getName();
                }
                System.out.println("-- " + title);
                print(root, 1);
            }
            // The permission dialog is not a real window, so it is drawn here from the pending
            // intent with its two buttons.
            if (askingPermissions(outside)) {
                System.out.println("-- android permission dialog\n  TextView \""
                        + Arrays.toString(outside.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
                        + "\"\n  Button \"允许\"\n  Button \"拒绝\"");
            }
        }

        private void print(View v, int depth) {
            // A hidden view hides its whole subtree.
            if (v.getVisibility() != View.VISIBLE) return;
            String id = idName(v), text = text(v);
            // Only views with an id name, text, or a WebView are printed. Plain containers keep
            // the indent unchanged, so their children line up under the nearest printed ancestor.
            if (id != null || text != null || v instanceof WebView) {
                // Anonymous classes have an empty simple name, so their superclass's name is
                // shown.
                String name = v.getClass().getSimpleName().isEmpty() ? v.getClass().getSuperclass().getSimpleName() : v.getClass().getSimpleName();
                StringBuilder b = new StringBuilder("  ".repeat(depth)).append(name);
                if (id != null) b.append(" #").append(id);
                if (v instanceof CompoundButton cb) b.append(cb.isChecked() ? " [x]" : " [ ]");
                if (!v.isEnabled()) b.append(" (disabled)");
                if (text != null) b.append(" \"").append(text.replace("\n", "\\n")).append('"');
                // The hint appears only while the field has no text.
                if (v instanceof TextView tv && text == null && tv.getHint() != null) b.append(" hint=\"").append(tv.getHint()).append('"');
                if (v instanceof WebView w) b.append(" url=").append(w.getUrl()).append(" js=").append(jsInterfaces(w).keySet());
                System.out.println(b);
                depth++;
            }
            if (v instanceof ViewGroup g) {
                for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), depth);
            }
        }

        private static String idName(View v) {
            // A view without an id, or with an id that is not a resource, gives null.
            // getResourceEntryName throws on unknown ids.
            if (v.getId() == View.NO_ID) return null;
            try {
                return v.getResources().getResourceEntryName(v.getId());
            } catch (Exception e) {
                return null;
            }
        }

        private static String text(View v) {
            // Only TextViews count, including buttons and edit fields, and only when their text is
            // not empty.
            if (v instanceof TextView tv && tv.getText() != null && tv.getText().length() > 0) return tv.getText().toString();
            return null;
        }

        /** The first shown view matching, top window first. */
        private View find(Predicate<View> match) {
            List<View> roots = windows();
            // The list is searched from its end, so dialogs and later windows win over the
            // activity beneath them.
            Collections.reverse(roots);
            for (View root : roots) {
                View v = find(root, match);
                if (v != null) return v;
            }
            return null;
        }

        private static View find(View v, Predicate<View> match) {
            // This is a pre-order search that skips hidden subtrees, so the first visible match in
            // drawing order is returned.
            if (v.getVisibility() != View.VISIBLE) return null;
            if (match.test(v)) return v;
            if (v instanceof ViewGroup g) {
                for (int i = 0; i < g.getChildCount(); i++) {
                    View f = find(g.getChildAt(i), match);
                    if (f != null) return f;
                }
            }
            return null;
        }

        private void click(String what) {
            // While the permission dialog is up, only its two labels can be clicked: 允许 grants and
            // 拒绝 denies.
            if (askingPermissions(outside)) {
                if (what.equals("允许") || what.equals("拒绝")) permissions(what.equals("允许"));
                else System.out.println("error> the permission dialog is in front: click 允许 or 拒绝");
                return;
            }
            // An exact id name or text wins, then the first text that contains the words, then an
            // item of a list that has not laid it out.
            View v = find(x -> what.equals(idName(x)) || what.equals(text(x)));
            if (v == null) v = find(x -> text(x) != null && text(x).contains(what));
            if (v == null && clickListItem(what)) return;
            if (v == null) {
                System.out.println("error> nothing shown matches " + what);
                return;
            }
            // A tap lands on the nearest clickable view around the text, or on a list's item.
            for (View cur = v; ; ) {
                ViewParent p = cur.getParent();
                if (p instanceof AdapterView<?> list) {
                    int pos = list.getPositionForView(cur);
                    list.performItemClick(cur, pos, list.getItemIdAtPosition(pos));
                    return;
                }
                // A parent that is not a View means the window's root has been reached.
                if (cur.isClickable() || !(p instanceof View)) {
                    View target = cur.isClickable() ? cur : v;
                    if (!target.isEnabled()) System.out.println("error> " + what + " is disabled");
                    else target.performClick();
                    return;
                }
                cur = (View) p;
            }
        }

        /** The player scrolls a list to the item showing what (a list lays out only the rows that fit) and taps it. */
        private boolean clickListItem(String what) {
            // Each item is built fresh from the adapter with getView(pos, null, list), so rows
            // outside the laid-out part are found too.
            View found = find(x -> x instanceof AdapterView<?> list && list.getAdapter() != null && itemShowing(list, what) >= 0);
            if (!(found instanceof AdapterView<?> list)) return false;
            int pos = itemShowing(list, what);
            // setSelection scrolls the list to the item. The click then passes the freshly built
            // item view with its position and id.
            list.setSelection(pos);
            list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getItemIdAtPosition(pos));
            return true;
        }

        private int itemShowing(AdapterView<?> list, String what) {
            for (int pos = 0; pos < list.getCount(); pos++) {
                View item = list.getAdapter().getView(pos, null, list);
                // The first position whose item shows the exact id name or text wins.
                if (find(item, x -> what.equals(idName(x)) || what.equals(text(x))) != null) return pos;
            }
            return -1;
        }

        private void type(String rest) {
            // The field is found by id name only. Everything after it becomes the text, so "type
            // user ann lee" sets "ann lee", and a missing text empties the field.
            String[] p = rest.split("\\s+", 2);
            View v = find(x -> x instanceof TextView && p[0].equals(idName(x)));
            if (v == null) {
                System.out.println("error> no text field " + p[0]);
                return;
            }
            // Focus moves first, as a tap on the field would give it, before the text is replaced.
            v.requestFocus();
            ((TextView) v).setText(p.length > 1 ? p[1] : "");
        }

        private void back() {
            // Back goes first to the permission dialog, which it denies, then to another app's
            // screen, then to the topmost window.
            if (askingPermissions(outside)) {
                permissions(false);
                return;
            }
            if (outside != null) {
                Entry caller = outsideCaller;
                int requestCode = outsideRequest;
                outside = null;
                // The top entry gets RESULT_CANCELED with no data, but only when it started the
                // other app for a result; otherwise it just comes back.
                if (top() != null) comeBack(top(), caller == top() ? requestCode : -1, Activity.RESULT_CANCELED, null);
                return;
            }
            List<View> roots = windows();
            if (roots.isEmpty()) {
                // With no window to receive key events, the front activity is told directly.
                if (front() != null) front().onBackPressed();
                return;
            }
            View root = roots.get(roots.size() - 1);
            // A down event and an up event make one press. Dialogs and activities act on back when
            // the key goes up.
            root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }

        // ---- the page's side of a WebView, and Unity's calls

        @SuppressWarnings("unchecked")
        private static Map<String, Object> jsInterfaces(WebView w) {
            // The shadow keeps the objects registered with addJavascriptInterface by name. Its
            // field is read by reflection, and an empty map is returned when that fails.
            try {
                Field f = ShadowWebView.class.getDeclaredField("javascriptInterfaces");
                f.setAccessible(true);
                return (Map<String, Object>) f.get(shadowOf(w));
            } catch (ReflectiveOperationException e) {
                return Map.of();
            }
        }

        private WebView webView() {
            // The first shown WebView wins, searching the top window first.
            WebView w = (WebView) find(x -> x instanceof WebView);
            if (w == null) System.out.println("error> no WebView shown");
            return w;
        }

        private void js(String rest) throws Exception {
            WebView w = webView();
            if (w == null) return;
            String[] p = rest.split("\\s+", 2);
            // "Bridge.post 1" names interface Bridge and method post. Without a dot the interface
            // is null and the whole word is the method name, since indexOf gives -1 and the name
            // then starts at 0.
            String iface = p[0].contains(".") ? p[0].substring(0, p[0].indexOf('.')) : null;
            String name = p[0].substring(p[0].indexOf('.') + 1);
            List<Calls.Arg> args = Calls.parse(p.length > 1 ? p[1] : "");
            for (Map.Entry<String, Object> i : jsInterfaces(w).entrySet()) {
                if (iface != null && !iface.equals(i.getKey())) continue;
                List<Method> methods = new ArrayList<>();
                // Only methods carrying @JavascriptInterface count, as a page can call no others.
                for (Method m : Calls.named(i.getValue().getClass(), name)) {
                    if (m.isAnnotationPresent(JavascriptInterface.class)) methods.add(m);
                }
                // Nothing is injected here: a page passes only its own arguments, so the activity
                // lookup is not needed.
                Calls.Fit fit = Calls.pick(methods, args, false, null);
                if (fit != null) {
                    Object self = i.getValue();
                    // The call runs on its own JavaBridge thread, as a page's calls to the view's
                    // interfaces do. The first interface with a fitting method takes it.
                    offMain("JavaBridge", () -> fit.method().invoke(self, fit.values()), fit.method().getReturnType() == void.class);
                    return;
                }
            }
            System.out.println("error> the page has no " + p[0] + " taking " + args.size() + " arguments; interfaces " + jsInterfaces(w).keySet());
        }

        /** The shown page: the answer to the view's last post while the view is at its address, else fetched from there. */
        private Page page(WebView w) throws IOException {
            Page p = posted.get(w);
            // The cached answer is used only while the view is still at the post's final address.
            // Any later navigation falls back to a GET.
            if (p != null && p.url().equals(w.getUrl())) return p;
            // The GET repeats the extra headers given to the view's last loadUrl with headers, or
            // none.
            Map<String, String> headers = shadowOf(w).getLastAdditionalHttpHeaders();
            return fetch(new Request.Builder().url(w.getUrl()).headers(Headers.of(headers != null ? headers : Map.of())));
        }

        private static Page fetch(Request.Builder r) throws IOException {
            // OkHttp follows redirects, so the recorded URL is the final one. The body is read in
            // full before the response closes.
            try (Response res = HTTP.newCall(r.build()).execute()) {
                return new Page(res.request().url().toString(), res.code(), res.body().string());
            }
        }

        private void page() throws IOException {
            WebView w = webView();
            if (w != null) print(page(w));
        }

        private static void print(Page p) {
            Document d = p.doc();
            System.out.println("page> " + d.title() + " " + p.url() + (p.code() == 200 ? "" : " (HTTP " + p.code() + ")"));
            StringBuilder text = new StringBuilder();
            // Text is gathered in document order, with a line break at each block element. Each
            // non-blank line is then printed trimmed.
            d.body().forEachNode(n -> {
                if (n instanceof TextNode t) text.append(t.text());
                else if (n instanceof Element e && e.isBlock()) text.append('\n');
            });
            for (String line : text.toString().split("\n")) {
                if (!line.isBlank()) System.out.println("  " + line.trim());
            }
            for (Element a : d.select("a[href]")) System.out.println("  link \"" + a.text() + "\" " + a.absUrl("href"));
            for (FormElement f : d.forms()) {
                // Jsoup works out each form's method and absolute action the way a browser would
                // send it.
                Connection.Request r = f.submit().request();
                System.out.println("  form " + r.method() + " " + r.url());
                for (Element e : f.elements()) {
                    // An input without a type counts as text. Other fields show their tag name,
                    // such as select or textarea.
                    String type = e.hasAttr("type") ? e.attr("type") : e.tagName().equals("input") ? "text" : e.tagName();
                    System.out.println("    " + type + (e.hasAttr("name") ? " " + e.attr("name") + "=" + e.val() : " \"" + e.text() + "\""));
                }
            }
        }

        /** The player follows one of the page's links, by its text or address. */
        private void link(String what) throws Exception {
            WebView w = webView();
            if (w == null) return;
            for (Element a : page(w).doc().select("a[href]")) {
                // A link matches by its text, its absolute address or its href as written, and the
                // first match in the page is followed.
                if (what.equals(a.text()) || what.equals(a.absUrl("href")) || what.equals(a.attr("href"))) {
                    go(w, a.absUrl("href"));
                    return;
                }
            }
            System.out.println("error> the page has no link " + what);
        }

        /**
         * Android asks the view's WebViewClient about each address the page goes to; where it does not take it, the
         * view loads it. The new page prints while the view is still shown.
         */
        private void go(WebView w, String url) throws IOException {
            System.out.println("page> goes to " + url);
            WebViewClient c = shadowOf(w).getWebViewClient();
            // Only the string form of shouldOverrideUrlLoading is asked. When it returns true the
            // view does not load the address itself.
            if (c != null && c.shouldOverrideUrlLoading(w, url)) System.out.println("page> the view's WebViewClient takes it");
            else w.loadUrl(url);
            shown(w);
        }

        private void shown(WebView w) throws IOException {
            // Settling first lets load callbacks and any activity they start run. The page prints
            // only if the view is still shown afterwards.
            settle();
            if (find(x -> x == w) != null) print(page(w));
        }

        /** The player fills the page's form (name=value for each field) and sends it as its method and action say. */
        private void submit(String rest) throws Exception {
            WebView w = webView();
            if (w == null) return;
            List<FormElement> forms = page(w).doc().forms();
            if (forms.isEmpty()) {
                System.out.println("error> the page has no form");
                return;
            }
            // Only the page's first form is filled and sent.
            FormElement f = forms.get(0);
            // Fields are split on whitespace, so a value cannot contain spaces. An unknown name
            // stops the submit before anything is sent.
            for (String field : rest.isEmpty() ? new String[0] : rest.split("\\s+")) {
                int eq = field.indexOf('=');
                List<Element> found = eq > 0 ? f.getElementsByAttributeValue("name", field.substring(0, eq)) : List.of();
                if (found.isEmpty()) {
                    System.out.println("error> the form has no field " + field + "; give name=value");
                    return;
                }
                // The value goes to the first element with that name.
                found.get(0).val(field.substring(eq + 1));
            }
            Connection.Request r = f.submit().request();
            List<String> pairs = new ArrayList<>();
            // Pairs are encoded as UTF-8 form data. For example, user=ann and pin=12 become
            // "user=ann&pin=12".
            for (Connection.KeyVal kv : r.data()) {
                pairs.add(URLEncoder.encode(kv.key(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(kv.value(), StandardCharsets.UTF_8));
            }
            String query = String.join("&", pairs);
            if (r.method() == Connection.Method.GET) {
                // A GET replaces the action's query with the form's fields, drops the fragment,
                // and goes through go like a link.
                go(w, Uri.parse(r.url().toString()).buildUpon().encodedQuery(query).fragment(null).build().toString());
                return;
            }
            // A post is not offered to shouldOverrideUrlLoading (Android asks it for GETs only); the view posts it,
            // which Robolectric leaves undone: the answer is kept for the view, which is now at its address.
            System.out.println("page> posts " + query + " to " + r.url());
            byte[] body = query.getBytes(StandardCharsets.UTF_8);
            w.postUrl(r.url().toString(), body);
            Page p = fetch(new Request.Builder().url(r.url()).post(RequestBody.create(MediaType.get("application/x-www-form-urlencoded"), body)));
            posted.put(w, p);
            // The shadow's URL is set to the answer's final address, so getUrl reports it and
            // page(w) finds the cached answer.
            ReflectionHelpers.setField(shadowOf(w), "originalUrl", p.url());
            loaded(shadowOf(w), p.url());
            shown(w);
        }

        private void call(String rest) throws Exception {
            String[] p = rest.split("\\s+", 2);
            // The name splits at the last dot. A short name maps through NAMES, anything else is
            // used as a full class name, and "@3.getName" names the object handed out as @3.
            int dot = p[0].lastIndexOf('.');
            String className = NAMES.getOrDefault(p[0].substring(0, Math.max(dot, 0)), p[0].substring(0, Math.max(dot, 0)));
            // @n.method: a method of an object handed to the game (Unity's AndroidJavaObject.Call).
            Object target = Calls.held(className);
            // An @ handle that was never handed out is reported instead of being looked up as a
            // class.
            if (className.startsWith("@") && target == null) {
                System.out.println("error> no object " + className);
                return;
            }
            // A held object's runtime class is searched, so its public methods, including those of
            // the interfaces it implements, can be called.
            Class<?> c = target != null ? target.getClass() : Class.forName(className);
            List<Method> methods = Calls.named(c, p[0].substring(dot + 1));
            List<Calls.Arg> args = Calls.parse(p.length > 1 ? p[1] : "");
            // With injection, Context parameters get activityFor's answer and callback interfaces
            // get printing proxies. The typed arguments must fill every remaining parameter
            // exactly.
            Calls.Fit fit = Calls.pick(methods, args, true, this::activityFor);
            if (fit == null) {
                System.out.println("error> no " + p[0] + " fits " + args.size() + " arguments; there are:");
                // Every public method of that name is listed with its generic signature, so the
                // right arguments can be chosen.
                for (Method m : methods) System.out.println("  " + m.toGenericString());
                return;
            }
            // A static method is invoked with no receiver. Otherwise the receiver is the held
            // object, or the instance found for the class.
            boolean isStatic = Modifier.isStatic(fit.method().getModifiers());
            // Unity calls from its player thread; instances come from getInstance() or the live activity.
            offMain("UnityMain", () -> fit.method().invoke(isStatic ? null : target != null ? target : instance(c), fit.values()),
                    fit.method().getReturnType() == void.class);
        }

        private Object instance(Class<?> c) throws Exception {
            // An activity class resolves to a live activity on the stack. Any other class must
            // have a public static getInstance(), or NoSuchMethodException is printed.
            if (Activity.class.isAssignableFrom(c)) {
                Object a = activityFor(c);
                if (a == null) throw new IllegalStateException("no " + c.getSimpleName() + " running");
                return a;
            }
            return c.getMethod("getInstance").invoke(null);
        }

        /** The front activity for an Activity/Context parameter, else the latest of the wanted type. */
        private Object activityFor(Class<?> type) {
            // The search runs from the top, so a parameter of type Context or Activity gets the
            // front activity. A narrower type gets the highest entry of that type.
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (type.isInstance(stack.get(i).a())) return stack.get(i).a();
            }
            // With no matching activity, the Application is used when the type accepts it. For
            // example, a Context parameter with an empty stack gets the app; otherwise it is null.
            return type.isInstance(app) ? app : null;
        }

        /**
         * Runs body on the named looper thread (Unity's player thread "UnityMain", the WebView's
         * "JavaBridge") while the main looper keeps going, and prints its answer.
         */
        private void offMain(String thread, Callable<Object> body, boolean isVoid) throws InterruptedException {
            // Each named thread is started once and reused. Daemon threads do not keep the JVM
            // alive on their own.
            Handler h = threads.computeIfAbsent(thread, n -> {
                HandlerThread t = new HandlerThread(n);
                t.setDaemon(true);
                t.start();
                return new Handler(t.getLooper());
            });
            CountDownLatch done = new CountDownLatch(1);
            h.post(() -> {
                try {
                    Object r = body.call();
                    // A void method prints "(void)". Other answers go through Calls.hand, which
                    // may give an object a handle for later calls.
                    System.out.println("=> " + (isVoid ? "(void)" : Calls.hand(r)));
                } catch (Throwable e) {
                    error(e);
                }
                done.countDown();
            });
            long end = System.currentTimeMillis() + 5000;
            // The wait is about 5 seconds in real time, while the test thread idles the main
            // looper every 5 ms. Tasks the call posts to the main looper run only when this thread
            // idles it, so a call that waits on the main thread can still finish.
            while (done.getCount() > 0 && System.currentTimeMillis() < end) {
                idle();
                done.await(5, TimeUnit.MILLISECONDS);
            }
            // After the timeout the body keeps running on its thread and prints its own answer
            // whenever it returns.
            if (done.getCount() > 0) System.out.println("example> the call is still running; its answer is printed when it returns");
        }
    }
}
