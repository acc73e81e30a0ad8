/*
 * Drives the SDK from a line-based script under Robolectric in place of the game. The constructor
 * starts the ApiServer, sets up AppActivity and waits for both to go quiet. Each run(line) sends
 * one command through perform, then settle drains the main looper and the background AsyncTasks,
 * and then the new game logs, server calls, analytics events and the screen are reported.
 * Activities are kept as a stack in controllers, with launchIntents in step with it and the game
 * at index 0; settle pushes newly started activities and pops finished ones, handing their results
 * down. A process-wide SecurityManager turns the SDK's exitApp into a GameExit, which run catches
 * and records in gameEnded.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.TextView;

import apistub.ApiServer;

import com.dranoto.sdk.R;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.nhn.android.naverlogin.OAuthLogin;

import org.cocos2dx.cpp.AppActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Plays the game's part against the SDK under Robolectric: starts the API stand-in and the game's
 * activity, performs script lines (bridge calls, taps, back, what outside services hand back) and
 * reports what the SDK did after each one.
 */
public class Driver {

    /** Thrown instead of ending the process when the SDK finishes the game (AppUtils.exitApp). */
    public static final class GameExit extends SecurityException {
        /**
         * Extends SecurityException because checkExit stops System.exit by throwing one; the exit
         * status is kept only in the message.
         */
        GameExit(int status) {
            super("game finished, exit " + status);
        }
    }

    /**
     * Started in the constructor before the game's activity is set up, so requests sent during
     * setup find it listening; ExampleRun stops it at the end.
     */
    public final ApiServer server = new ApiServer();
    public final PrintStream out;
    /**
     * Set once a line ends the game; ExampleRun then stops reading the script, and no report
     * follows for that line.
     */
    public boolean gameEnded;
    /**
     * Read positions into lists that only grow, so each run prints only the entries added since
     * the last report.
     */
    private int gameLogsSeen;
    private int serverCallsSeen;
    /**
     * Starts at the current size of the shared event list, so events logged before this Driver
     * existed are never reported.
     */
    private int analyticsSeen = com.google.firebase.analytics.FirebaseAnalytics.events.size();

    /**
     * Stack of running activities, last in front, with index 0 always the game; launchIntents
     * holds each one's starting intent at the same index (null for the game), which closeFinished
     * needs to hand results back.
     */
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    private final List<Intent> launchIntents = new ArrayList<>();

    /**
     * The order matters: exits must be trapped and the AsyncTask executor replaced before any SDK
     * code runs, and the server must be up before AppActivity's setup can send its first request.
     */
    public Driver(PrintStream out) {
        this.out = out;
        trapGameExit();
        countAsyncTasks();
        try {
            server.start();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        // Clears the calls recorded on AppActivity so this run starts counting from zero.
        AppActivity.calls.clear();
        controllers.add(Robolectric.buildActivity(AppActivity.class).setup());
        launchIntents.add(null);
        settle();
    }

    /**
     * The instanceof check keeps a second Driver in the same JVM from installing a second trap
     * over the first.
     */
    private static void trapGameExit() {
        if (System.getSecurityManager() instanceof ExitTrap) {
            return;
        }
        System.setSecurityManager(new ExitTrap());
    }

    /** Lets the process end as usual, except when the SDK's exitApp asks for it. */
    private static final class ExitTrap extends SecurityManager {
        @Override
        public void checkExit(int status) {
            // Walks the current call stack; a frame of any class whose name ends in ".AppUtils"
            // with method exitApp turns the exit into a GameExit, and any other exit returns
            // normally and so goes ahead.
            for (StackTraceElement e : new Throwable().getStackTrace()) {
                if (e.getClassName().endsWith(".AppUtils") && e.getMethodName().equals("exitApp")) {
                    throw new GameExit(status);
                }
            }
        }

        @Override
        public void checkPermission(Permission perm) {
        }
    }

    /**
     * The game's own activity, always the bottom of the stack.
     */
    public Activity game() {
        return controllers.get(0).get();
    }

    /** The activity in front. */
    public Activity top() {
        return controllers.get(controllers.size() - 1).get();
    }

    /** Performs one script line, lets everything come to rest and reports. */
    public void run(String line) {
        // Blank lines and lines starting with # are skipped without being echoed or reported.
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        out.println("> " + line);
        try {
            perform(line.split("\\s+"));
            // settle must come before pageCancelled, so a cancel that the page code reaches only
            // after the looper runs is already recorded.
            settle();
            pageCancelled();
        } catch (GameExit e) {
            gameEnded = true;
            out.println("game finished");
            return;
        } catch (RuntimeException e) {
            // Also catches a GameExit that arrived wrapped one or two levels deep in another
            // RuntimeException; any other failure is rethrown and ends the script.
            if (e.getCause() instanceof GameExit || (e.getCause() != null && e.getCause().getCause() instanceof GameExit)) {
                gameEnded = true;
                out.println("game finished");
                return;
            }
            throw e;
        }
        // Only entries logged under the tag "legend" count as the game's log.
        for (List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("legend"); gameLogsSeen < log.size(); gameLogsSeen++) {
            out.println("  game log: " + log.get(gameLogsSeen).msg);
        }
        List<ApiServer.Call> calls = server.getCalls();
        // Math.min pulls the position back if the server's call list is ever shorter than what was
        // already printed, so get never reads past its end.
        for (serverCallsSeen = Math.min(serverCallsSeen, calls.size()); serverCallsSeen < calls.size(); serverCallsSeen++) {
            out.println("  server: " + calls.get(serverCallsSeen).path);
        }
        for (; analyticsSeen < com.google.firebase.analytics.FirebaseAnalytics.events.size(); analyticsSeen++) {
            out.println("  analytics: " + com.google.firebase.analytics.FirebaseAnalytics.events.get(analyticsSeen));
        }
        out.println("  screen: " + screen());
    }

    /**
     * w is the line split on whitespace, and the first word picks the action. A missing argument
     * fails with an array index exception. Any unknown first word is treated as a bridge call,
     * e.g. "PangSdkBridge.initSdk".
     */
    private void perform(String[] w) {
        switch (w[0]) {
            case "tap":
                tap(w[1]);
                break;
            case "back":
                back();
                break;
            case "clock":
                // Advances the main looper's clock by whole seconds, which runs any posts that
                // fall due in that time.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(w[1])));
                break;
            case "pref":
                setGamePreference(w[1], w[2]);
                break;
            case "google":
                // "google cancel" makes the next sign-in cancel; "google a b" makes it succeed
                // with a and b. The same pattern holds for facebook and naver.
                if (w[1].equals("cancel")) GoogleSignIn.nextCancel();
                else GoogleSignIn.nextSignIn(w[1], w[2]);
                break;
            case "facebook":
                if (w[1].equals("cancel")) LoginManager.nextCancel();
                else LoginManager.nextSignIn(w[1], w[2]);
                break;
            case "naver":
                if (w[1].equals("cancel")) OAuthLogin.nextCancel();
                else OAuthLogin.nextSignIn(w[1], w[2]);
                break;
            case "iamport":
                // The payload word is optional; without it the page reports an empty string.
                payResult(Boolean.parseBoolean(w[1]), w.length > 2 ? w[2] : "");
                break;
            case "push": // a push message: its data as one JSON object
                push(line(w));
                break;
            case "tapnotification": // the notification with this id is tapped
                tapNotification(Integer.parseInt(w[1]));
                break;
            case "background": // the player switches away: the activity in front is paused and stopped
                // Pauses and stops only the activity on top of the stack, not the ones below it.
                controllers.get(controllers.size() - 1).pause().stop();
                break;
            case "foreground": // the player comes back to it
                controllers.get(controllers.size() - 1).restart().resume();
                break;
            case "androidid": // the device's Android ID (Robolectric's device has none)
                android.provider.Settings.Secure.putString(game().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, w[1]);
                break;
            case "mailapp": // a mail app on the device, answering mailto: (Robolectric's device has none)
                installMailApp();
                break;
            case "page": // the web page in front: alert <text>, confirm <text>, file (its file input), close
                page(w[1], String.join(" ", java.util.Arrays.copyOfRange(w, 2, w.length)));
                break;
            case "pick": // the file chooser the page opened answers: a content Uri, or cancel
                pick(w[1]);
                break;
            case "permissions": // the game asks for these permissions (android.permission.<name>) through the SDK
                requestPermissions(java.util.Arrays.copyOfRange(w, 1, w.length));
                break;
            case "answer": // the system's permission prompt: allow, deny (it may ask again) or never (denied, not asked again)
                answerPermissions(w[1]);
                break;
            case "appsettings": // the player comes back from the app settings with the denied permissions allowed, or not
                backFromAppSettings(w[1].equals("allow"));
                break;
            case "store": // the game opens its store page (AppUtils.openStore) with this OneStore product id
                com.dranoto.sdk.util.AppUtils.openStore(top(), w[1]);
                break;
            default:
                callBridge(w);
        }
    }

    /** "PangSdkBridge.initSdk", "LoginBridge.login2 7": a static method of app.sdk with its arguments. */
    private void callBridge(String[] w) {
        final int dot = w[0].indexOf('.');
        try {
            Class<?> bridge = Class.forName("app.sdk." + w[0].substring(0, dot));
            for (Method m : bridge.getDeclaredMethods()) {
                if (m.getName().equals(w[0].substring(dot + 1)) && m.getParameterCount() == w.length - 1) {
                    Object[] args = new Object[w.length - 1];
                    Class<?>[] types = m.getParameterTypes();
                    for (int i = 0; i < args.length; i++) {
                        // Boolean.parseBoolean turns any word other than "true" (ignoring case)
                        // into false.
                        args[i] = types[i] == int.class ? (Object) Integer.parseInt(w[i + 1])
                                : types[i] == boolean.class ? (Object) Boolean.parseBoolean(w[i + 1]) : w[i + 1];
                    }
                    m.setAccessible(true);
                    Object result = m.invoke(null, args);
                    if (m.getReturnType() != void.class) {
                        // Non-void results are printed, with a null result printed as "null".
                        out.println("  returns: " + result);
                    }
                    return;
                }
            }
            throw new IllegalArgumentException("no bridge call " + w[0] + " with " + (w.length - 1) + " arguments");
        } catch (java.lang.reflect.InvocationTargetException e) {
            // Unwraps the method's own runtime failure, so a GameExit thrown inside the bridge
            // reaches run's catch unwrapped.
            if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Writes into the game's preference file. "true" and "false" are stored as booleans, and
     * anything else must parse as an int or a NumberFormatException ends the line. commit writes
     * synchronously, so the value is in place before the next script line.
     */
    private void setGamePreference(String key, String value) {
        android.content.SharedPreferences.Editor editor = game()
                .getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).edit();
        if (value.equals("true") || value.equals("false")) editor.putBoolean(key, Boolean.parseBoolean(value));
        else editor.putInt(key, Integer.parseInt(value));
        editor.commit();
    }

    /** Taps the topmost shown view with this id name in the activity in front. */
    public void tap(String idName) {
        View view = find(idName);
        if (view == null) {
            throw new IllegalStateException("no view " + idName + " on the screen");
        }
        view.performClick();
    }

    /**
     * Resolves the id name through the R.id class by reflection. It returns the last match in a
     * depth-first, parent-before-children walk of the front activity's window, which is the view
     * drawn last and so on top; it returns null when no shown view matches.
     */
    public View find(String idName) {
        final int id;
        try {
            id = R.id.class.getField(idName).getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no id " + idName);
        }
        List<View> found = new ArrayList<>();
        collect(top().getWindow().getDecorView(), id, found);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    private static void collect(View view, int id, List<View> found) {
        // A hidden view hides its whole subtree, so nothing below it can be found or tapped.
        if (!view.isShown()) {
            return;
        }
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), id, found);
            }
        }
    }

    /** The back key, pressed and released, as the activity in front gets it. */
    public void back() {
        // Both halves are sent, because back handling may act on the key's release rather than its
        // press.
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Rejoins the words after the first with single spaces, so repeated spaces inside the argument
     * collapse to one.
     */
    private static String line(String[] w) {
        return String.join(" ", java.util.Arrays.copyOfRange(w, 1, w.length));
    }

    /** A push as Firebase delivers it: the data entries (as strings) reach the app's messaging service as a MESSAGING_EVENT. */
    private void push(String json) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(game().getPackageName());
        try {
            org.json.JSONObject data = new org.json.JSONObject(json);
            for (java.util.Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                String key = keys.next();
                intent.putExtra(key, data.get(key).toString());
            }
            String service = game().getPackageManager().resolveService(intent, 0).serviceInfo.name;
            Robolectric.buildService(Class.forName(service).asSubclass(android.app.Service.class), intent).create().startCommand(0, 1).destroy();
        } catch (org.json.JSONException | ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
        for (android.service.notification.StatusBarNotification n : notifications().getActiveNotifications()) {
            Bundle extras = n.getNotification().extras;
            out.println("  notification " + n.getId() + " [" + n.getNotification().getChannelId() + "] "
                    + extras.get("android.title") + ": " + extras.get("android.text"));
        }
    }

    private org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf((android.app.NotificationManager) game().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Taps a notification: its content intent is sent. */
    private void tapNotification(int id) {
        try {
            // A missing id gives null here and the line fails. An activity started by the content
            // intent is picked up by the next settle through launchStarted.
            notifications().getNotification(id).contentIntent.send();
        } catch (android.app.PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Registers an activity under its own package that answers SENDTO mailto: intents, so the
     * SDK's lookups for a mail handler find one.
     */
    private void installMailApp() {
        android.content.ComponentName mail = new android.content.ComponentName("example.mail", "example.mail.Compose");
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        shadowOf(game().getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(game().getPackageManager()).addIntentFilterForActivity(mail, filter);
    }

    /** What the web page in front answered (alert/confirm), got (file input) or called, in order. */
    public final List<String> pageLog = new ArrayList<>();
    /**
     * Saved by "page file" so that a later "pick" can answer the activity that opened the chooser,
     * with the same intent.
     */
    private Activity chooserAsker;
    private Intent chooser;
    /**
     * The alert or confirm still waiting for an answer, and which of the two it was, so
     * pageCancelled can report a cancel later.
     */
    private android.webkit.JsResult pendingJs;
    private String pendingJsKind;

    private void pageCancelled() {
        // Checks the shadow because cancel does not run the JsResult's receiver; clearing
        // pendingJs means each cancel is reported only once.
        if (pendingJs != null && org.robolectric.shadow.api.Shadow.<org.robolectric.shadows.ShadowJsResult>extract(pendingJs).wasCancelled()) {
            pendingJs = null;
            pageSays(pendingJsKind + " cancelled");
        }
    }

    private void pageSays(String what) {
        pageLog.add(what);
        out.println("  page: " + what);
    }

    /** The page in front, through its WebView's chrome client and its pgmpsdk_bridge. */
    private void page(String what, String text) {
        final Activity activity = top();
        WebView webView = (WebView) firstOf(activity.getWindow().getDecorView(), WebView.class);
        android.webkit.WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        switch (what) {
            case "alert":
            case "confirm":
                // Robolectric's JsResult.cancel() tells no receiver: run() asks its shadow (pageCancelled).
                android.webkit.JsResult result = new android.webkit.JsResult(r -> {
                    // Runs on confirm(), reporting the answer and ending the wait, so
                    // pageCancelled will not report it again.
                    pendingJs = null;
                    pageSays(what + " confirmed");
                });
                pendingJs = result;
                pendingJsKind = what;
                if (what.equals("alert")) chrome.onJsAlert(webView, webView.getUrl(), text, result);
                else chrome.onJsConfirm(webView, webView.getUrl(), text, result);
                break;
            case "file":
                // The chooser parameters are passed as null. The chooser intent is only peeked,
                // not taken, so it stays in the activity's started-for-result queue; if the chrome
                // client started nothing, peek gives null and the line fails.
                chrome.onShowFileChooser(webView, uris -> pageSays("file input got " + java.util.Arrays.toString(uris)), null);
                chooserAsker = activity;
                chooser = shadowOf(activity).peekNextStartedActivityForResult().intent;
                break;
            case "close":
                // Calls webViewClose("") on the object the page reaches as pgmpsdk_bridge, just as
                // the page's script would.
                Object bridge = shadowOf(webView).getJavascriptInterface("pgmpsdk_bridge");
                try {
                    Method close = bridge.getClass().getMethod("webViewClose", String.class);
                    close.setAccessible(true);
                    close.invoke(bridge, "");
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                break;
            default:
                throw new IllegalArgumentException("no page action " + what);
        }
    }

    private void pick(String picked) {
        boolean cancel = picked.equals("cancel");
        // A cancel returns RESULT_CANCELED with no data; anything else is parsed as a Uri and
        // returned with RESULT_OK.
        shadowOf(chooserAsker).receiveResult(chooser, cancel ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                cancel ? null : new Intent().setData(android.net.Uri.parse(picked)));
    }

    /**
     * The permissions named in the last answered request, which backFromAppSettings grants when
     * the player allows them there.
     */
    private String[] answeredPermissions = new String[0];

    private void requestPermissions(String[] names) {
        String[] permissions = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            permissions[i] = "android.permission." + names[i];
        }
        // Names are prefixed, so "CAMERA" becomes android.permission.CAMERA. The SDK's callback
        // prints RESULT_OK or the other result code.
        com.dranoto.sdk.permission.PermissionManager.getInstance().requestPermissions(top(), (code, data) ->
                out.println("  permissions: " + (code == Activity.RESULT_OK ? "RESULT_OK" : "result " + code)), permissions);
    }

    /** The system's answer to the last permission request: each permission it asked for is allowed or denied. */
    private void answerPermissions(String answer) {
        Activity activity = top();
        org.robolectric.shadows.ShadowActivity.IntentForResult request = null;
        // Drains every activity started for a result, keeping the last permission request; all
        // other started intents are taken and dropped.
        for (org.robolectric.shadows.ShadowActivity.IntentForResult r; (r = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS.equals(r.intent.getAction())) request = r;
        }
        if (request == null) {
            throw new IllegalStateException("no permission request");
        }
        answeredPermissions = request.intent.getStringArrayExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        boolean allow = answer.equals("allow");
        // Any answer except "allow" denies. "deny" sets the rationale flag to true so the SDK may
        // ask again, while "never" leaves it false, just as the system does once the user has
        // chosen not to be asked again.
        if (allow) shadowOf(activity.getApplication()).grantPermissions(answeredPermissions);
        else shadowOf(activity.getApplication()).denyPermissions(answeredPermissions);
        int[] results = new int[answeredPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = allow ? android.content.pm.PackageManager.PERMISSION_GRANTED : android.content.pm.PackageManager.PERMISSION_DENIED;
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(answeredPermissions[i], answer.equals("deny"));
        }
        // Each permission gets the same result, and the answer is delivered as the result of the
        // request intent itself.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, answeredPermissions)
                .putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** The app settings screen covered the activity in front; the player comes back from it. */
    private void backFromAppSettings(boolean allow) {
        if (allow) {
            shadowOf(top().getApplication()).grantPermissions(answeredPermissions);
        }
        // Runs a full pause, stop, restart and resume cycle, so code on the return path can check
        // the permissions again.
        controllers.get(controllers.size() - 1).pause().stop().restart().resume();
    }

    /** What the payment page calls when it is done: IamPort.onResult(success, payload). */
    private void payResult(boolean success, String payload) {
        WebView webView = (WebView) firstOf(top().getWindow().getDecorView(), WebView.class);
        Object bridge = shadowOf(webView).getJavascriptInterface("IamPort");
        try {
            bridge.getClass().getMethod("onResult", boolean.class, String.class).invoke(bridge, success, payload);
        } catch (java.lang.reflect.InvocationTargetException e) {
            // Unwraps the method's own failure, so a GameExit or any other runtime failure reaches
            // run as it was thrown.
            throw (RuntimeException) e.getCause();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A depth-first, parent-first search that also checks the starting view; unlike collect, it
     * looks inside hidden views too. It returns null when nothing matches.
     */
    private static View firstOf(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View v = firstOf(group.getChildAt(i), type);
                if (v != null) return v;
            }
        }
        return null;
    }

    /**
     * AsyncTasks (the SDK's requests) handed to the pool and not yet done. The pool's own counts miss a task
     * between its hand-over and a thread taking it up, which a busy machine can make longer than settle's rest.
     */
    private static final java.util.concurrent.atomic.AtomicInteger asyncTasksRunning = new java.util.concurrent.atomic.AtomicInteger();

    private static void countAsyncTasks() {
        // Every paused AsyncTask goes through this wrapper; the finally block decrements even when
        // the task throws, so a failed request cannot keep settle waiting.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(task -> {
            asyncTasksRunning.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    asyncTasksRunning.decrementAndGet();
                }
            });
        });
    }

    /** Runs the main looper and waits for background requests until both are at rest. */
    public void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int quiet = 0;
        for (int i = 0; i < 1000 && quiet < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The non-short-circuit | makes both run every round, so a finished activity is closed
            // in the same round a launch was seen.
            boolean moved = launchStarted() | closeFinished();
            if (!moved && pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && asyncTasksRunning.get() == 0
                    && shadowOf(Looper.getMainLooper()).isIdle()) {
                quiet++;
            } else {
                quiet = 0;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Reports each activity the code started, and launches those that are not the game's. */
    private boolean launchStarted() {
        boolean started = false;
        Intent intent;
        // Takes every activity start recorded on the application. Implicit intents, such as a
        // mailto, and starts of the game's own activity are only reported. Others are built, set
        // up and pushed with their intent, unless the class isn't on the classpath.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            started = true;
            out.println("  started: " + describe(intent));
            if (intent.getComponent() == null || intent.getComponent().getClassName().equals(AppActivity.class.getName())) {
                continue;
            }
            try {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                controllers.add(Robolectric.buildActivity(type, intent).setup());
                launchIntents.add(intent);
            } catch (ClassNotFoundException e) {
                out.println("  (no such activity here)");
            }
        }
        return started;
    }

    /** Takes finished activities away, handing a result to the one below when it asked for one. */
    private boolean closeFinished() {
        boolean closed = false;
        // Runs from the top down to 1, never closing the game at index 0; going downward means
        // removing index i leaves the lower indices valid for the rest of the loop.
        for (int i = controllers.size() - 1; i > 0; i--) {
            Activity activity = controllers.get(i).get();
            if (activity.isFinishing()) {
                closed = true;
                Intent launch = launchIntents.remove(i);
                controllers.remove(i).pause().stop().destroy();
                Activity below = controllers.get(i - 1).get();
                try {
                    // receiveResult throws when the activity below never started this intent for a
                    // result; that case is caught and nothing is handed down.
                    shadowOf(below).receiveResult(launch, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                } catch (RuntimeException notAskedFor) {
                    // started without asking for a result
                }
            }
        }
        return closed;
    }

    /**
     * Prints the component's class, or else the action, then the data, then each extra as
     * key=value in sorted key order so the output is stable; array extras are shown element by
     * element.
     */
    public static String describe(Intent intent) {
        StringBuilder s = new StringBuilder();
        s.append(intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction());
        if (intent.getData() != null) s.append(' ').append(intent.getData());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : new java.util.TreeSet<>(extras.keySet())) {
                s.append(' ').append(key).append('=').append(extras.get(key) instanceof Object[] ? java.util.Arrays.toString((Object[]) extras.get(key)) : extras.get(key));
            }
        }
        return s.toString();
    }

    /** The SDK screen on top (its class and the texts it shows), else the activity in front. */
    public String screen() {
        Fragment fragment = topFragment();
        if (fragment != null && fragment.getView() != null) {
            return fragment.getClass().getSimpleName() + " " + texts(fragment.getView());
        }
        if (top() != game()) {
            return top().getClass().getSimpleName() + " " + texts(top().getWindow().getDecorView());
        }
        return "none";
    }

    public Fragment topFragment() {
        FragmentManager manager = top().getFragmentManager();
        int count = manager.getBackStackEntryCount();
        // Finds the fragment by using the last back stack entry's name as its tag, so only
        // fragments added with a tag equal to that name are found.
        return count == 0 ? null : manager.findFragmentByTag(manager.getBackStackEntryAt(count - 1).getName());
    }

    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        addTexts(view, texts);
        return texts;
    }

    /**
     * Collects shown texts in depth-first order. A WebView adds "web:" and its last loaded URL, a
     * non-empty TextView (buttons included) adds its text, and a check box or switch is prefixed
     * "[x] " or "[ ] " by its state.
     */
    private static void addTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof WebView) {
            texts.add("web:" + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String box = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") : "";
            texts.add(box + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                addTexts(group.getChildAt(i), texts);
            }
        }
    }
}
