/*
 * Drives the app as a remote control would, in a single JUnit test. run opens the home screen,
 * then presses each key from -Dkeys on the front window, lets the app run, and reports each step.
 * The stack list stands for the task's back stack, with the front screen last. start, follow and
 * closeFrom keep that list, and the lifecycle states of its controllers, in step with what the app
 * starts and finishes. waitForApp mixes looper time, BoxStandIns.tick and follow in rounds. report
 * prints the visible texts and the focus, and writes a PNG per step.
 */
package com.weldenor.aladdinsettopbox;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.weldenor.aladdinsettopbox.activity.MainDashboardActivity;
import com.weldenor.aladdinsettopbox.application.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (see README): runs the app as a remote control would. It opens the home screen from the HOME
 * intent, presses the keys given in -Dkeys (comma separated: DPAD_UP, DPAD_DOWN, DPAD_LEFT, DPAD_RIGHT, OK,
 * LONG_OK, ENTER, MENU, BACK, HOME, digits, or any KEYCODE_ name without its prefix), follows every
 * activity and service the app starts (the app's own ones are built, others are reported as started
 * elsewhere), waits -Dwait ms (default 2000) for the gateway after each step, and prints the screen's
 * visible texts and the focused view, with a PNG screenshot per step in -Dshots (default target/screens).
 * -DwizardDone=true marks the set-up wizard as done, as on a box that was set up before. -Dremote=absent
 * leaves no Bluetooth remote in range, -Dnetwork=none the box without a network (see BoxStandIns).
 * It is left out of the test run; it runs with -Dtest=RemoteControl.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi", shadows = {BoxStandIns.FragmentBack.class, BoxStandIns.NoTouchScreen.class,
        BoxStandIns.PendingIntentCopies.class})
public class RemoteControl {

    // Index 0 is the bottom of the task and the last entry is the front screen; only the front one
    // is resumed.
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    // Services the app started, each created and given one start command; follow drops them once
    // they stop themselves.
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    private Application app;
    private File shots;
    // Numbers the reports and screenshots; the first report, "start", is step 1.
    private int step;
    // How many of PowerManager's reboot reasons have been printed, so that each reason is printed
    // once across follow calls.
    private int rebootsReported;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shots = new File(System.getProperty("shots", "target/screens"));
        shots.mkdirs();
        // Boolean.getBoolean is true only when the system property is "true", in any case.
        if (Boolean.getBoolean("wizardDone")) {
            new Prefs(app).setWizardCompleted(true);
        }
        // Set before the first screen is built, so that screen opens with a focused view.
        Remote.noTouch();
        pressHome();
        report("start");
        String keys = System.getProperty("keys", "");
        // For example, "DPAD_DOWN, OK,,BACK" gives three steps after trimming and skipping the
        // empty piece; an unset property gives only the start report.
        for (String key : keys.split(",")) {
            key = key.trim();
            if (key.isEmpty()) {
                continue;
            }
            // HOME goes to start as the home intent, not as a key on the window.
            if (key.equals("HOME")) {
                pressHome();
            } else {
                press(key);
            }
            // Every non-empty key gets a report, including an unknown one or one with no screen to
            // press it on.
            report(key);
        }
    }

    private void pressHome() {
        // The explicit class makes start treat the intent as the app's own activity.
        start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setClass(app, MainDashboardActivity.class));
        waitForApp();
    }

    private void press(String key) {
        // OK and LONG_OK both send DPAD_CENTER and differ only in the hold; other names get the
        // prefix, so "7" becomes KEYCODE_7, and a misspelt name gives KEYCODE_UNKNOWN.
        boolean longPress = key.equals("LONG_OK");
        int code = key.equals("OK") || longPress ? KeyEvent.KEYCODE_DPAD_CENTER : KeyEvent.keyCodeFromString("KEYCODE_" + key);
        if (code == KeyEvent.KEYCODE_UNKNOWN) {
            System.out.println("unknown key " + key);
            return;
        }
        View window = frontWindow();
        if (window == null) {
            System.out.println("no screen to press " + key + " on");
            return;
        }
        Remote.press(window, code, longPress);
        waitForApp();
    }

    /**
     * Lets the app run for the wait time, on the main looper's clock and in real time (for the
     * gateway's answers), following what it starts and finishes.
     */
    private void waitForApp() {
        // Long.getLong falls back to 2000 when the property is unset or not a number. The do-while
        // runs at least one round even with a wait of 0, and each round advances the looper clock
        // by 50 ms besides sleeping 50 ms in real time.
        long end = System.currentTimeMillis() + Long.getLong("wait", 2000);
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Broadcasts sent by tick are delivered by the next round's idleFor.
            BoxStandIns.tick(app);
            follow();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    // Activities are started first, then services; reboots are reported next, and finished
    // services and activities are torn down last.
    private void follow() {
        Intent intent;
        // Starting an activity can queue further starts, and this loop takes those too.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            start(intent);
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            startService(intent);
        }
        // The list keeps every reason seen so far, so only entries past rebootsReported are new.
        List<String> reboots = shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).getRebootReasons();
        while (rebootsReported < reboots.size()) {
            System.out.println("the box reboots (reason: " + reboots.get(rebootsReported++) + ")");
        }
        // Walking backwards keeps the indexes valid while entries are removed.
        for (int i = services.size() - 1; i >= 0; i--) {
            if (shadowOf(services.get(i).get()).isStoppedBySelf()) {
                services.remove(i).destroy();
            }
        }
        // Walking down from the front: when the front finishes, the one below is resumed; if that
        // one is finishing too, the next round sees it as the front and pauses it before stopping
        // it.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (controller.get().isFinishing()) {
                // Only the front is resumed, so only the front needs a pause; start already
                // stopped the ones below.
                boolean front = i == stack.size() - 1;
                stack.remove(i);
                if (front) {
                    controller.pause();
                }
                controller.stop().destroy();
                // For example, with [Home, Settings] where Settings finishes, Settings is paused,
                // stopped and destroyed, and Home is restarted, resumed, made visible and focused.
                if (front && !stack.isEmpty()) {
                    ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
                    below.restart().resume().visible().windowFocusChanged(true);
                } else if (front && (controller.get().getIntent().getFlags() & Intent.FLAG_ACTIVITY_TASK_ON_HOME) != 0) {
                    // its task was started over the home screen, which comes back
                    start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setClass(app, MainDashboardActivity.class));
                }
            }
        }
    }

    // Implicit intents and intents for other packages are only printed, with their component,
    // action and data where present.
    private void start(Intent intent) {
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            System.out.println("started elsewhere: " + (intent.getComponent() != null ? intent.getComponent().flattenToShortString() : "")
                    + (intent.getAction() != null ? " " + intent.getAction() : "") + (intent.getData() != null ? " " + intent.getData() : ""));
            return;
        }
        Class<? extends Activity> type;
        try {
            // A class missing from the classpath ends the run with an exception.
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        System.out.println("started " + type.getSimpleName());
        boolean clearTask = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
        // The home activity always counts as clear-top.
        boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || type == MainDashboardActivity.class;
        // If the type appears more than once, the topmost instance is kept.
        int existing = -1;
        for (int i = 0; i < stack.size(); i++) {
            if (stack.get(i).get().getClass() == type) {
                existing = i;
            }
        }
        // The old front is paused before anything covers it or closes it.
        ActivityController<? extends Activity> front = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (front != null) {
            front.pause();
        }
        // For example, [Home, Settings, Detail] plus HOME closes Detail and Settings, restarts
        // Home, which was stopped, and hands it the intent; with [Home] only, Home was just
        // paused, so it is only resumed.
        if (type == MainDashboardActivity.class && existing >= 0 && !stack.get(existing).get().isFinishing()) {
            // singleTask home: the activities above it close and it gets the new intent.
            closeFrom(existing + 1, front);
            // After closeFrom, this is the last entry.
            ActivityController<? extends Activity> home = stack.get(existing);
            if (home != front) {
                home.restart();
            }
            home.newIntent(intent).resume().visible().windowFocusChanged(true);
            return;
        }
        // clearTask empties the stack; clear-top closes the existing instance and everything above
        // it, so a fresh one is built. front is then null because it was already stopped and
        // destroyed.
        if (clearTask || (clearTop && existing >= 0)) {
            closeFrom(clearTask ? 0 : existing, front);
            front = null;
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        stack.add(controller);
        controller.setup();
        // Window focus is given so that key presses and findFocus work on the new screen.
        controller.get().getWindow().getDecorView().getViewRootImpl().windowFocusChanged(true);
        // The old front is stopped only after the new screen is up, following pause old, resume
        // new, stop old.
        if (front != null) {
            front.stop();
        }
    }

    /**
     * Closes the activities from the index up, as the system does when a task or top is cleared:
     * each is finished, so that it sees isFinishing(), then stopped and destroyed.
     */
    private void closeFrom(int from, ActivityController<? extends Activity> front) {
        // Removes from the top down to index from, so from = 0 empties the stack.
        while (stack.size() > from) {
            ActivityController<? extends Activity> closed = stack.remove(stack.size() - 1);
            // finish comes first so that the lifecycle callbacks see isFinishing() as true.
            closed.get().finish();
            // start already paused the front, so it is not paused a second time.
            if (closed != front) {
                closed.pause();
            }
            closed.stop().destroy();
        }
    }

    private void startService(Intent intent) {
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            System.out.println("service started elsewhere: " + intent);
            return;
        }
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            System.out.println("started service " + type.getSimpleName());
            // Each service is built with start flags 0 and start id 1.
            services.add(Robolectric.buildService(type, intent).create().startCommand(0, 1));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The window that gets the keys: the dialog shown last over the front screen, or the screen.
     */
    private View frontWindow() {
        // The focus is given again on each call, so the dialog's window takes the keys.
        Dialog dialog = frontDialog();
        if (dialog != null) {
            View decor = dialog.getWindow().getDecorView();
            decor.getViewRootImpl().windowFocusChanged(true);
            return decor;
        }
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get().getWindow().getDecorView();
    }

    // The latest shown dialog is checked first. A dialog counts only if it is still showing and
    // owned by the front activity; with an empty stack, none does.
    private Dialog frontDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            if (dialog.isShowing() && !stack.isEmpty() && dialog.getOwnerActivity() == stack.get(stack.size() - 1).get()) {
                return dialog;
            }
        }
        return null;
    }

    private void report(String key) throws Exception {
        step++;
        if (stack.isEmpty()) {
            System.out.println("== " + step + " " + key + ": no screen of the app is open");
            return;
        }
        Activity activity = stack.get(stack.size() - 1).get();
        Dialog dialog = frontDialog();
        System.out.println("== " + step + " " + key + ": " + activity.getClass().getSimpleName() + (dialog != null ? " + dialog" : ""));
        View decor = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(decor, texts);
        if (dialog != null) {
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        System.out.println("texts: " + texts);
        // frontWindow is not null here because the stack is not empty; findFocus may return null,
        // which describe prints as "none".
        View focus = frontWindow().findFocus();
        System.out.println("focus: " + describe(focus));
        // Before layout the size can be 0, which createBitmap rejects, so each side is at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Transparent parts of the screen come out black.
        canvas.drawColor(Color.BLACK);
        decor.draw(canvas);
        if (dialog != null) {
            // The dialog is drawn over the screen at the canvas origin.
            dialog.getWindow().getDecorView().draw(canvas);
        }
        // For example, step 3 with DPAD_DOWN gives "03-DPAD_DOWN.png"; from step 100 on, the
        // number has three digits.
        File file = new File(shots, String.format("%02d-%s.png", step, key));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }

    private static void collectTexts(View view, List<String> texts) {
        // isShown also checks the ancestors, so a hidden subtree is skipped as a whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Blank texts are dropped, and newlines become spaces so that each list entry stays on
            // one line.
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim().replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    private static String describe(View view) {
        if (view == null) {
            return "none";
        }
        // For a list or grid with a selection, the selected child is described instead, as in
        // "TextView [Wi-Fi] in GridView".
        if (view instanceof AdapterView && ((AdapterView<?>) view).getSelectedView() != null) {
            return describe(((AdapterView<?>) view).getSelectedView()) + " in " + view.getClass().getSimpleName();
        }
        StringBuilder s = new StringBuilder(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            // getResourceEntryName throws a RuntimeException for an id that has no resource entry,
            // such as one made at runtime.
            try {
                s.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
                // an id without a resource name
            }
        }
        // Adds the view's own visible texts and those of its descendants, printed in
        // List.toString's brackets.
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        if (!texts.isEmpty()) {
            s.append(' ').append(texts);
        }
        return s.toString();
    }
}
