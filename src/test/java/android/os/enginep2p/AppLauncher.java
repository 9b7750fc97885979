/*
 * Hosts the app under Robolectric as a long-running process driven from the console. main passes
 * its arguments through a system property into the single host test method, which builds the
 * launch intent, starts a stdin reader thread and then loops over a command queue. The main looper
 * advances only inside run, which also opens activities the app asked to start and destroys those
 * that finished. Activities are kept in start order, and click, key and shot act on the newest
 * showing dialog if there is one, else on the last activity in that list.
 */
package android.os.enginep2p;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app the way its Android host would, with Robolectric as the host: the first activity
 * (SplashActivity unless named) with the given extras, the main looper running in real time, each
 * activity the app starts, and commands from stdin (click NAME, key NAME, wait MS, shot FILE,
 * quit). Not a test: run.sh starts it.
 */
@RunWith(EngineTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class AppLauncher {

    /**
     * JUnit gives a test method no arguments, so main joins them with newlines under this property
     * and host splits them back; an argument holding a newline would come back as two.
     */
    private static final String ARGS = "enginep2p.launcher.args";

    /**
     * Controllers in start order; the last one is taken as the top activity, and run drops any
     * that are finishing.
     */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * Unbounded; the stdin thread adds lines and the host loop polls them, so reading never blocks
     * the looper.
     */
    private final LinkedBlockingQueue<String> commands = new LinkedBlockingQueue<>();

    /** Arguments: [ActivityName] [key=value extras...]; numeric values are int extras. */
    public static void main(String[] args) {
        System.setProperty(ARGS, String.join("\n", args));
        // Runs only the host method, under the class's EngineTestRunner, so the app loads inside
        // the Robolectric sandbox.
        Result result = new JUnitCore().run(Request.method(AppLauncher.class, "host"));
        result.getFailures().forEach(failure -> failure.getException().printStackTrace());
        // Exit code 0 only if host returned without failure; exiting also ends the daemon stdin
        // thread, which may still be blocked in readLine.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void host() throws Exception {
        // App log calls go to stdout, interleaved with the LAUNCHER and "> command" lines.
        ShadowLog.stream = System.out;
        // A TV is driven by D-pad, never in touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // An empty property must give no arguments: "".split would give one empty string, which
        // has no '=' and would be taken as a class name.
        String[] args = System.getProperty(ARGS, "").isEmpty() ? new String[0] : System.getProperty(ARGS).split("\n");
        // The first argument names the activity only when it has no '='; "MainActivity channel=5"
        // opens MainActivity, while "channel=5" alone opens SplashActivity.
        String first = args.length > 0 && !args[0].contains("=") ? args[0] : "SplashActivity";
        Intent launch = new Intent(RuntimeEnvironment.getApplication(),
                Class.forName(getClass().getPackage().getName() + "." + first));
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq < 0) continue;
            String value = arg.substring(eq + 1);
            // "channel=5" and "x=-3" become int extras, "name=abc" and "x=1.5" stay strings; a
            // digit run too long for an int makes parseInt throw and host fails.
            if (value.matches("-?\\d+")) launch.putExtra(arg.substring(0, eq), Integer.parseInt(value));
            else launch.putExtra(arg.substring(0, eq), value);
        }
        open(launch);

        // readLine blocks, so reading runs on its own thread; at end of input or on a read error
        // it queues quit, so host still returns.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) commands.add(line.trim());
            } catch (Exception ignored) {
            }
            commands.add("quit");
        }, "launcher-stdin");
        reader.setDaemon(true);
        reader.start();

        // With nothing queued the loop runs the looper for 20 ms and polls again, so the app keeps
        // running while the console is idle.
        while (true) {
            String command = commands.poll();
            if (command == null) {
                run(20);
                continue;
            }
            System.out.println("> " + command);
            // The limit of 2 keeps everything after the verb as one argument, so a shot file name
            // may contain spaces.
            String[] parts = command.split("\\s+", 2);
            String arg = parts.length > 1 ? parts[1] : "";
            switch (parts[0]) {
                case "quit":
                    for (ActivityController<? extends Activity> controller : activities) {
                        // Every open activity is taken through pause, stop and destroy in start
                        // order; the 200 ms run that follows lets work they posted run before host
                        // returns.
                        controller.pause().stop().destroy();
                    }
                    run(200);
                    return;
                case "wait":
                    // A non-numeric argument throws NumberFormatException, which ends host as a
                    // failed test.
                    run(Long.parseLong(arg));
                    break;
                case "click":
                    click(arg);
                    break;
                case "key":
                    key(arg);
                    break;
                case "shot":
                    shot(arg);
                    break;
                case "":
                    break;
                default:
                    System.out.println("LAUNCHER unknown command: " + command);
            }
            // Each command is followed by 50 ms of looper time, so its effects are handled before
            // the next command is read.
            run(50);
        }
    }

    /** Runs the main looper for ms of real time, starting and finishing activities as asked. */
    private void run(long ms) throws InterruptedException {
        // The looper clock is moved by the real time elapsed since the last step, so posted delays
        // fire about when they would on a device; the do-while gives even "wait 0" one pass.
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(ms);
        long last = System.nanoTime();
        do {
            Thread.sleep(5);
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            Intent next;
            // Robolectric only records startActivity calls; turning each recorded intent into a
            // real activity here builds the stack that topActivity reads.
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                open(next);
            }
            // An activity that called finish is destroyed and removed, so the one it covered
            // becomes the top activity again.
            activities.removeIf(controller -> {
                if (!controller.get().isFinishing()) return false;
                controller.pause().stop().destroy();
                System.out.println("LAUNCHER finished " + controller.get().getClass().getSimpleName());
                return true;
            });
        } while (System.nanoTime() < end);
    }

    /**
     * Only explicit intents naming an Activity class are opened. Any other intent is printed
     * instead, using the wrapped EXTRA_INTENT when there is one (as a chooser intent has), so the
     * action, subject and text it carries can be read.
     */
    private void open(Intent intent) {
        Class<? extends Activity> type = null;
        try {
            if (intent.getComponent() != null) {
                type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            }
        } catch (ClassNotFoundException | ClassCastException ignored) {
        }
        if (type == null) {
            Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            Intent shown = inner != null ? inner : intent;
            System.out.println("LAUNCHER intent not opened: " + intent
                    + " action=" + shown.getAction()
                    + " subject=" + shown.getStringExtra(Intent.EXTRA_SUBJECT)
                    + " text=" + shown.getStringExtra(Intent.EXTRA_TEXT));
            return;
        }
        System.out.println("LAUNCHER start " + type.getSimpleName() + " extras=" + intent.getExtras());
        // setup takes the new activity through create, start, resume and visible before the next
        // looper step.
        activities.add(Robolectric.buildActivity(type, intent).setup());
    }

    /**
     * Walks the shown dialogs from newest to oldest and returns the newest one still showing, so a
     * dismissed dialog hands input back to an older dialog or to the activity.
     */
    private Dialog topDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    private Activity topActivity() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    private void click(String name) {
        Activity activity = topActivity();
        Dialog dialog = topDialog();
        // The id name is looked up in the app's package first, then among platform ids; the view
        // is searched only in the top dialog when one is showing.
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        if (id == 0) id = activity.getResources().getIdentifier(name, "id", "android");
        View view = id == 0 ? null : dialog != null ? dialog.findViewById(id) : activity.findViewById(id);
        if (view == null) {
            System.out.println("LAUNCHER no view " + name);
            return;
        }
        view.performClick();
    }

    private void key(String name) {
        // The name is the key code without its prefix: "key DPAD_DOWN" becomes KEYCODE_DPAD_DOWN,
        // "key ENTER" becomes KEYCODE_ENTER.
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
        Dialog dialog = topDialog();
        View root = dialog != null ? dialog.getWindow().getDecorView() : topActivity().getWindow().getDecorView();
        boolean handled = false;
        // A press is sent as down then up, and it counts as handled if either event was consumed.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent event = new KeyEvent(action, code);
            handled |= dialog != null ? dialog.dispatchKeyEvent(event) : topActivity().dispatchKeyEvent(event);
        }
        // An arrow that nothing took moves focus, as the window's input stage does on a device.
        int direction = code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                : code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
                : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT
                : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
        View focused = root.findFocus();
        // The focus search starts from the view holding focus in the chosen window; if nothing is
        // focused, no focus moves.
        View next = handled || direction == 0 || focused == null ? null : focused.focusSearch(direction);
        if (next != null) next.requestFocus(direction);
    }

    private void shot(String file) throws Exception {
        Dialog dialog = topDialog();
        View root = dialog != null ? dialog.getWindow().getDecorView() : topActivity().getWindow().getDecorView();
        // createBitmap needs a width and height of at least 1, so a window that has no size yet
        // gives a 1x1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("LAUNCHER shot " + file + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }
}
