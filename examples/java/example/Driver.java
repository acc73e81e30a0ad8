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
        GameExit(int status) {
            super("game finished, exit " + status);
        }
    }

    public final ApiServer server = new ApiServer();
    public final PrintStream out;
    public boolean gameEnded;
    private int gameLogsSeen;

    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    private final List<Intent> launchIntents = new ArrayList<>();

    public Driver(PrintStream out) {
        this.out = out;
        trapGameExit();
        try {
            server.start();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        AppActivity.calls.clear();
        controllers.add(Robolectric.buildActivity(AppActivity.class).setup());
        launchIntents.add(null);
        settle();
    }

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

    public Activity game() {
        return controllers.get(0).get();
    }

    /** The activity in front. */
    public Activity top() {
        return controllers.get(controllers.size() - 1).get();
    }

    /** Performs one script line, lets everything come to rest and reports. */
    public void run(String line) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        out.println("> " + line);
        try {
            perform(line.split("\\s+"));
            settle();
        } catch (GameExit e) {
            gameEnded = true;
            out.println("game finished");
            return;
        } catch (RuntimeException e) {
            if (e.getCause() instanceof GameExit || (e.getCause() != null && e.getCause().getCause() instanceof GameExit)) {
                gameEnded = true;
                out.println("game finished");
                return;
            }
            throw e;
        }
        for (List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("legend"); gameLogsSeen < log.size(); gameLogsSeen++) {
            out.println("  game log: " + log.get(gameLogsSeen).msg);
        }
        out.println("  screen: " + screen());
    }

    private void perform(String[] w) {
        switch (w[0]) {
            case "tap":
                tap(w[1]);
                break;
            case "back":
                back();
                break;
            case "clock":
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(w[1])));
                break;
            case "pref":
                setGamePreference(w[1], w[2]);
                break;
            case "google":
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
                payResult(Boolean.parseBoolean(w[1]), w.length > 2 ? w[2] : "");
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
                        args[i] = types[i] == int.class ? (Object) Integer.parseInt(w[i + 1])
                                : types[i] == boolean.class ? (Object) Boolean.parseBoolean(w[i + 1]) : w[i + 1];
                    }
                    m.setAccessible(true);
                    Object result = m.invoke(null, args);
                    if (m.getReturnType() != void.class) {
                        out.println("  returns: " + result);
                    }
                    return;
                }
            }
            throw new IllegalArgumentException("no bridge call " + w[0] + " with " + (w.length - 1) + " arguments");
        } catch (java.lang.reflect.InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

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
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** What the payment page calls when it is done: IamPort.onResult(success, payload). */
    private void payResult(boolean success, String payload) {
        WebView webView = (WebView) firstOf(top().getWindow().getDecorView(), WebView.class);
        Object bridge = shadowOf(webView).getJavascriptInterface("IamPort");
        try {
            bridge.getClass().getMethod("onResult", boolean.class, String.class).invoke(bridge, success, payload);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw (RuntimeException) e.getCause();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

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

    /** Runs the main looper and waits for background requests until both are at rest. */
    public void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int quiet = 0;
        for (int i = 0; i < 1000 && quiet < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean moved = launchStarted() | closeFinished();
            if (!moved && pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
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
        for (int i = controllers.size() - 1; i > 0; i--) {
            Activity activity = controllers.get(i).get();
            if (activity.isFinishing()) {
                closed = true;
                Intent launch = launchIntents.remove(i);
                controllers.remove(i).pause().stop().destroy();
                Activity below = controllers.get(i - 1).get();
                try {
                    shadowOf(below).receiveResult(launch, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                } catch (RuntimeException notAskedFor) {
                    // started without asking for a result
                }
            }
        }
        return closed;
    }

    public static String describe(Intent intent) {
        StringBuilder s = new StringBuilder();
        s.append(intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction());
        if (intent.getData() != null) s.append(' ').append(intent.getData());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : new java.util.TreeSet<>(extras.keySet())) {
                s.append(' ').append(key).append('=').append(extras.get(key));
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
        return count == 0 ? null : manager.findFragmentByTag(manager.getBackStackEntryAt(count - 1).getName());
    }

    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        addTexts(view, texts);
        return texts;
    }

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
