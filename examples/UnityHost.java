import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmevia.kds.firebase.pushsdk.MyFirebaseMessagingService;
import com.dalmevia.kds.global.util.ThreadPoolManager;
import com.dalmevia.kds.platform.CpsSdk;
import com.dalmevia.kds.platform.MainActivity;
import com.dalmevia.kds.unity.CpsUnityBridge;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import server.PlatformServer;
import services.HelpDesk;

/**
 * The Unity host example: stands in for the Unity engine that embeds the SDK. It starts the stubs/
 * server replacement on a loopback port, builds MainActivity under Robolectric, then plays a calls
 * file, one JSON array a line, and prints what Unity and the player would see.
 *
 * <p>Usage: {@code UnityHost <calls file>} (run by {@code mvn -B -q test-compile exec:exec -Dcalls=...}).
 *
 * <p>A line {@code ["method", arg, ...]} calls the CpsUnityBridge method of that name and arity, as
 * Unity does; {@code ["CpsSdk.method", ...]} calls CpsSdk.getInstance()'s, for the SDK calls that
 * have no bridge method (initMBI, requestPermission). An {@code Activity} parameter gets the running MainActivity (leave it out of the line).
 * JSON numbers, booleans and strings become the parameter types; a
 * JSON object or array given for a String parameter is passed as its JSON text. {@code ${server}}
 * anywhere in a line becomes the server's base URL, {@code ${port}} its port. Lines that don't
 * start with {@code [} are comments. The host's own lines:
 * <ul>
 * <li>{@code ["#fcm", {"title":..,"body":..,"image":..,"click_action":..,"k":"v",..}]} delivers an FCM
 * message as FCM does: notification keys become {@code gcm.notification.<key>} extras, the others
 * data extras; it goes as an ordered c2dm RECEIVE broadcast (to OtherFirebaseMessagingService)
 * and as a MESSAGING_EVENT intent to MyFirebaseMessagingService.</li>
 * <li>{@code ["#click", "<text>"]} clicks the view showing that text in the top dialog or screen.</li>
 * <li>{@code ["#type", "<hint>", "<text>"]} types into the EditText with that hint in the top dialog
 * or screen.</li>
 * <li>{@code ["#permission", true|false]} answers the system's permission dialog: allow or don't allow.</li>
 * <li>{@code ["#reply", "<player id>", "<text>"]} a support agent answers that player at the help desk.</li>
 * </ul>
 * After each line the host runs the main looper (with its tasks due within DUE_MS), every activity the
 * code starts (results go back to the caller as Android hands them) and waits for background work (the
 * SDK's executors, OkHttp calls) to go quiet. It prints each
 * return value ({@code = }), and what opened: toasts, dialogs and screens (texts, {@code [buttons]},
 * {@code <hint: text>} fields), notifications, and intents for apps outside this one. UnityPlayer
 * prints each UnitySendMessage itself.
 */
public class UnityHost {
    public static void main(String[] args) {
        System.setProperty("unityhost.calls", args.length > 0 ? args[0] : "examples/calls.txt");
        Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Runs inside a Robolectric sandbox (the runner builds the Android environment). */
    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        private static final long STEP_MS = 20, QUIET_MS = 600, DUE_MS = 2000, MAX_WAIT_MS = 20000;
        private static final String PERMISSIONS_ACTION = "android.content.pm.action.REQUEST_PERMISSIONS";
        private static final String PERMISSIONS_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
        private static final String PERMISSIONS_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
        private final List<Launched> stack = new ArrayList<>();
        private final Map<Object, String> printed = new IdentityHashMap<>();
        private PlatformServer server;
        private int messageCount, toastCount;
        /** A no-op queued on the SDK's single executor: done once all queued before it ran. */
        private Future<?> singleMark = ThreadPoolManager.SINGLE_EXECUTOR.submit(() -> { });
        /** The system permission dialog that waits for the player's answer, and its request code. */
        private Intent permissionRequest;
        private int permissionCode;

        /** An activity the host runs, with the request that started it. */
        private static class Launched {
            final ActivityController<? extends Activity> controller;
            final Intent intent;
            final int requestCode;

            Launched(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
                this.controller = controller;
                this.intent = intent;
                this.requestCode = requestCode;
            }
        }

        @Test
        public void play() throws Exception {
            server = PlatformServer.start();
            // A device has an Android ID, a store and a browser, and an installed app a signing certificate;
            // Robolectric's have none.
            Application app = RuntimeEnvironment.getApplication();
            handles(new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity"), "market");
            handles(new ComponentName("com.android.browser", "com.android.browser.BrowserActivity"), "https");
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c9a1e7b2d4c60");
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                    new Signature[] {new Signature("host-example-certificate".getBytes(StandardCharsets.UTF_8))};
            try {
                stack.add(new Launched(Robolectric.buildActivity(MainActivity.class).setup(), null, -1));
                String base = server.baseUrl();
                String port = base.substring(base.lastIndexOf(':') + 1);
                for (String line : Files.readAllLines(Paths.get(System.getProperty("unityhost.calls")))) {
                    if (!line.trim().startsWith("[")) {
                        continue;
                    }
                    System.out.println("> " + line.trim());
                    try {
                        run(new JSONArray(line.replace("${server}", base).replace("${port}", port)));
                    } catch (Throwable t) {
                        Throwable cause = t instanceof InvocationTargetException ? t.getCause() : t;
                        System.out.println("  ! " + cause);
                    }
                    settle();
                }
            } finally {
                server.stop();
            }
        }

        /** Installs an app whose activity views links of this scheme. */
        private static void handles(ComponentName activity, String scheme) throws Exception {
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme(scheme);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(activity);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(activity, filter);
        }

        private Activity main() {
            return stack.get(0).controller.get();
        }

        private void run(JSONArray line) throws Exception {
            String name = line.getString(0);
            switch (name) {
                case "#fcm":
                    deliverFcm(line.getJSONObject(1));
                    return;
                case "#permission":
                    answerPermission(line.getBoolean(1));
                    return;
                case "#reply":
                    HelpDesk.agentReply(line.getString(1), line.getString(2));
                    return;
                case "#click":
                    View target = find(line.getString(1), false);
                    if (target == null) {
                        System.out.println("  ! nothing shows \"" + line.getString(1) + "\"");
                    } else {
                        target.performClick();
                    }
                    return;
                case "#type":
                    View field = find(line.getString(1), true);
                    if (field == null) {
                        System.out.println("  ! no field " + line.getString(1));
                    } else {
                        ((EditText) field).setText(line.getString(2));
                    }
                    return;
                default:
                    call(name, line);
            }
        }

        /** Calls the bridge (or CpsSdk) method by name and arity, as Unity does. */
        private void call(String name, JSONArray line) throws Exception {
            Object bridge = CpsUnityBridge.getInstance();
            if (name.startsWith("CpsSdk.")) {
                bridge = CpsSdk.getInstance();
                name = name.substring("CpsSdk.".length());
            }
            int given = line.length() - 1;
            for (Method method : bridge.getClass().getMethods()) {
                Class<?>[] types = method.getParameterTypes();
                int contexts = 0;
                for (Class<?> type : types) {
                    contexts += isContext(type) ? 1 : 0;
                }
                if (!method.getName().equals(name) || types.length - contexts != given) {
                    continue;
                }
                Object[] args = new Object[types.length];
                for (int i = 0, j = 1; i < types.length; i++) {
                    args[i] = isContext(types[i]) ? main() : convert(line.get(j++), types[i]);
                }
                Object value = method.invoke(bridge, args);
                if (method.getReturnType() != void.class) {
                    System.out.println("  = " + value);
                }
                return;
            }
            throw new NoSuchMethodException(bridge.getClass().getSimpleName() + "." + name + " with " + given + " argument(s)");
        }

        private static boolean isContext(Class<?> type) {
            return type != Object.class && type.isAssignableFrom(Activity.class);
        }

        private static Object convert(Object value, Class<?> type) {
            if (type == int.class || type == Integer.class) {
                return ((Number) value).intValue();
            }
            return type == boolean.class || type == Boolean.class ? value : value.toString();
        }

        /** Delivers one FCM message the two ways FCM does: the c2dm broadcast and the messaging service. */
        private void deliverFcm(JSONObject message) throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
            intent.putExtra("from", "fcm");
            List<String> notificationKeys = List.of("title", "body", "color", "sound", "click_action", "icon", "image", "tag");
            for (Iterator<String> keys = message.keys(); keys.hasNext(); ) {
                String key = keys.next();
                intent.putExtra(notificationKeys.contains(key) ? "gcm.notification." + key : key, message.get(key).toString());
            }
            app.sendOrderedBroadcast(new Intent(intent), null);
            Intent event = new Intent(intent).setAction("com.google.firebase.MESSAGING_EVENT")
                    .setClassName(app, MyFirebaseMessagingService.class.getName());
            Robolectric.buildService(MyFirebaseMessagingService.class, event).create().startCommand(0, 1);
        }

        /** The visible view in the top dialog or screen showing this text (or an EditText with this hint). */
        private View find(String text, boolean field) {
            List<View> views = new ArrayList<>();
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            for (int i = dialogs.size() - 1; i >= 0 && views.isEmpty(); i--) {
                if (dialogs.get(i).isShowing()) {
                    collect(dialogs.get(i).getWindow().getDecorView(), views);
                }
            }
            if (views.isEmpty()) {
                collect(stack.get(stack.size() - 1).controller.get().getWindow().getDecorView(), views);
            }
            for (View view : views) {
                if (field && view instanceof EditText) {
                    CharSequence hint = ((EditText) view).getHint();
                    if (hint != null && hint.toString().contains(text)) {
                        return view;
                    }
                } else if (!field && view instanceof TextView && ((TextView) view).getText().toString().trim().equals(text)) {
                    return view;
                }
            }
            return null;
        }

        private static void collect(View view, List<View> out) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            out.add(view);
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    collect(group.getChildAt(i), out);
                }
            }
        }

        /** What the player sees in a window: texts, [buttons] and <hint: text> fields. */
        private static String describe(View root) {
            List<View> views = new ArrayList<>();
            collect(root, views);
            StringBuilder sb = new StringBuilder();
            for (View view : views) {
                if (!(view instanceof TextView)) {
                    continue;
                }
                String text = ((TextView) view).getText().toString().trim().replace('\n', ' ');
                if (view instanceof EditText) {
                    CharSequence hint = ((EditText) view).getHint();
                    sb.append(" <").append(hint == null ? "" : hint).append(": ").append(text).append('>');
                } else if (!text.isEmpty()) {
                    boolean button = view instanceof Button || view.hasOnClickListeners();
                    sb.append(button ? " [" + text + "]" : " | " + text);
                }
            }
            return sb.toString();
        }

        /** Runs the main looper and the started activities until all is quiet, then prints what opened. */
        private void settle() throws InterruptedException {
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            long quietSince = System.currentTimeMillis();
            long deadline = quietSince + MAX_WAIT_MS;
            while (System.currentTimeMillis() < deadline) {
                boolean busy = !looper.isIdle();
                try {
                    looper.idleFor(Duration.ofMillis(STEP_MS));
                    busy |= runActivities();
                } catch (Throwable t) {
                    System.out.println("  ! " + t);
                    busy = true;
                }
                synchronized (UnityPlayer.messages) {
                    busy |= UnityPlayer.messages.size() != messageCount;
                    messageCount = UnityPlayer.messages.size();
                }
                busy |= backgroundBusy();
                Duration next = looper.getNextScheduledTaskTime();
                busy |= !next.isZero() && next.toMillis() - SystemClock.uptimeMillis() <= DUE_MS;
                long now = System.currentTimeMillis();
                if (busy) {
                    quietSince = now;
                } else if (now - quietSince >= QUIET_MS) {
                    break;
                }
                Thread.sleep(STEP_MS);
            }
            report();
        }

        /** The SDK's executors run its blocking HTTP calls; OkHttp names its asynchronous call threads after the URL. */
        private boolean backgroundBusy() {
            ThreadPoolExecutor executor = (ThreadPoolExecutor) ThreadPoolManager.EXECUTOR;
            if (executor.getActiveCount() > 0 || !executor.getQueue().isEmpty() || !singleMark.isDone()) {
                return true;
            }
            singleMark = ThreadPoolManager.SINGLE_EXECUTOR.submit(() -> { });
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().startsWith("OkHttp http")) {
                    return true;
                }
            }
            return false;
        }

        /** Builds every activity the code started, and hands back the result of each that finished. */
        private boolean runActivities() {
            boolean changed = false;
            ShadowActivity.IntentForResult started;
            while ((started = shadowOf(main()).getNextStartedActivityForResult()) != null) {
                changed = true;
                launch(started.intent, started.requestCode);
            }
            for (int i = stack.size() - 1; i > 0; i--) {
                Launched top = stack.get(i);
                Activity activity = top.controller.get();
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    continue;
                }
                changed = true;
                report();
                stack.remove(i);
                printed.remove(activity);
                ShadowActivity shadow = shadowOf(activity);
                System.out.println("  screen closed: " + activity.getClass().getSimpleName() + " result " + shadow.getResultCode());
                top.controller.pause();
                Launched caller = stack.get(i - 1);
                if (top.requestCode >= 0) {
                    shadowOf(caller.controller.get()).receiveResult(top.intent, shadow.getResultCode(), shadow.getResultIntent());
                }
                if (i == stack.size()) {
                    caller.controller.resume();
                }
                top.controller.stop().destroy();
            }
            return changed;
        }

        private void launch(Intent intent, int requestCode) {
            if (PERMISSIONS_ACTION.equals(intent.getAction())) {
                System.out.println("  permission dialog: " + String.join(", ", intent.getStringArrayExtra(PERMISSIONS_NAMES))
                        + " [Don't allow] [Allow]");
                permissionRequest = intent;
                permissionCode = requestCode;
                stack.get(0).controller.pause();
                return;
            }
            Intent target = Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
            String cls = target.getComponent() != null ? target.getComponent().getClassName() : null;
            if (cls == null) {
                ResolveInfo info = main().getPackageManager().resolveActivity(target, 0);
                cls = info != null && info.activityInfo.packageName.equals(main().getPackageName()) ? info.activityInfo.name : null;
            }
            if (cls == null) {
                System.out.println("  intent for another app: " + target.getAction() + (target.getData() != null ? " " + target.getData() : "")
                        + (target.getExtras() != null ? " " + target.getExtras() : ""));
                return;
            }
            try {
                Class<? extends Activity> type = Class.forName(cls).asSubclass(Activity.class);
                System.out.println("  screen opened: " + type.getSimpleName() + (target.getData() != null ? " " + target.getData() : ""));
                stack.get(stack.size() - 1).controller.pause();
                stack.add(new Launched(Robolectric.buildActivity(type, target).setup(), intent, requestCode));
            } catch (Throwable t) {
                System.out.println("  ! starting " + cls + ": " + t);
            }
        }

        /** Answers the permission dialog as the system does: the grant state, then the result to the activity. */
        private void answerPermission(boolean allow) {
            if (permissionRequest == null) {
                System.out.println("  ! no permission dialog");
                return;
            }
            String[] names = permissionRequest.getStringArrayExtra(PERMISSIONS_NAMES);
            int[] results = new int[names.length];
            if (allow) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
            } else {
                Arrays.fill(results, PackageManager.PERMISSION_DENIED);
            }
            Intent data = new Intent().putExtra(PERMISSIONS_NAMES, names).putExtra(PERMISSIONS_RESULTS, results);
            ReflectionHelpers.callInstanceMethod(Activity.class, main(), "dispatchRequestPermissionsResult",
                    ClassParameter.from(int.class, permissionCode), ClassParameter.from(Intent.class, data));
            permissionRequest = null;
            stack.get(0).controller.resume();
        }

        /** Prints the toasts, dialogs, screens and notifications that opened or changed. */
        private void report() {
            List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
            for (; toastCount < toasts.size(); toastCount++) {
                Object text = ReflectionHelpers.getField(Shadow.extract(toasts.get(toastCount)), "text");
                System.out.println("  toast: " + text);
            }
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                show("dialog", dialog, dialog.isShowing() ? dialog.getWindow().getDecorView() : null);
            }
            for (Launched launched : stack.subList(1, stack.size())) {
                Activity activity = launched.controller.get();
                show("screen " + activity.getClass().getSimpleName(), activity, activity.getWindow().getDecorView());
            }
            NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
            for (Notification n : shadowOf(manager).getAllNotifications()) {
                String text = n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
                if (printed.putIfAbsent(n, text) == null) {
                    System.out.println("  notification: " + text);
                }
            }
        }

        /** Prints a window's texts when they differ from what was printed last; a null root means it closed. */
        private void show(String kind, Object window, View root) {
            String last = printed.get(window);
            if (root == null) {
                if (last != null) {
                    System.out.println("  " + kind + " closed:" + (last.length() > 60 ? last.substring(0, 60) + " ..." : last));
                    printed.remove(window);
                }
                return;
            }
            String now = describe(root);
            if (!now.equals(last) && !(last == null && now.isEmpty())) {
                System.out.println("  " + kind + ":" + now);
                printed.put(window, now);
            }
        }
    }
}
