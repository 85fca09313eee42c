/*
 * Stand-in for the phone that hosts the app, on Robolectric: it sets the SIM, grants the
 * manifest's permissions, registers the other apps' providers, delivers an intent, then runs what
 * the app starts as Android would (started services until they stop themselves, broadcasts,
 * activities, the main looper). It prints what a person would see (dialogs, notifications,
 * screens) and reads lines until standard input ends: a line of options and start as below changes
 * the same running phone at once and delivers the start to it; any other line is a tap. At the end
 * it prints the providers' rows, the alarms, the broadcasts, the DM sessions asked for, the queue
 * and the dump dir.
 *
 * usage: stubs/phone [--imsi D] [--serial S] [--operator MCCMNC] [--overlay FILE] [--sim-image FILE]
 *                    [--dm-tree locked|available] [--stresstest] [--log]
 *                    [push HEADER BODY [TYPE] | boot | time-alert | sim | open ACTIVITY]
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.android.provider.SyncMLSettings;
import com.motorola.android.provisioning.process.SIMReaderSimulator;

import dalvik.system.CloseGuard;
import com.motorola.flex.OverlayHelper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Phone {

    public static final String PACKAGE = "com.motorola.android.provisioning";
    public static final String WAP_PUSH = "android.provider.Telephony.WAP_PUSH_RECEIVED";
    public static final String CONNECTIVITY = "application/vnd.wap.connectivity-wbxml";
    public static final String DM_LAUNCH = "com.motorola.android.dm.service.Launch";
    public static final String IMSI = "001010123456789";
    public static final String SERIAL = "89010000000000000001";
    public static final String OPERATOR = "00101";
    public static final Uri CARRIERS = Uri.parse("content://telephony/carriers");
    public static final Uri PREFERAPN = Uri.parse("content://telephony/carriers/preferapn");
    public static final Uri ACCOUNTS = Uri.parse("content://com.android.email.accountprovider/accounts");
    public static final Uri DMTREE = Uri.parse("content://com.motorola.android.dm.service/dmtree");
    public static final Uri DMTREESTATUS =
            Uri.parse("content://com.motorola.android.dm.service/dmtreestatus");
    private static final String USAGE = "usage: see the top of stubs/host/java/phone/Phone.java";
    private static final List<String> STARTS = List.of("push", "boot", "time-alert", "sim");

    public final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final PrintStream out;
    private final List<ServiceController<? extends Service>> running = new ArrayList<>();
    /** The intents of the DM client sessions asked for. */
    public final List<Intent> dmSessions = new ArrayList<>();
    private final Set<Notification> shownNotifications = new HashSet<>();
    private ActivityController<? extends Activity> activity;
    private Dialog shownDialog;
    private int startId;
    /** Each running service's latest start id. */
    private final Map<ServiceController<? extends Service>, Integer> startIds = new HashMap<>();
    private String imsi = IMSI, serial = SERIAL, operator = OPERATOR;
    /** The next push carries the extra stresstest. */
    private boolean stresstest;

    public Phone(PrintStream out) throws Exception {
        this.out = out;
        sim(IMSI, SERIAL, OPERATOR);
        CloseGuard.setEnabled(false);
        PackageInfo info = app.getPackageManager()
                .getPackageInfo(PACKAGE, PackageManager.GET_PERMISSIONS | PackageManager.GET_RECEIVERS);
        // Every permission the manifest requests is granted at once, unlike Android, where
        // dangerous permissions stay denied until the person allows them.
        shadowApp.grantPermissions(info.requestedPermissions);
        // Robolectric registers the manifest's receivers with their actions only: those whose
        // filters name mime types are registered again with the whole filter.
        for (ActivityInfo receiver : info.receivers) {
            for (IntentFilter filter : shadowOf(app.getPackageManager()).getIntentFiltersForReceiver(
                    new ComponentName(PACKAGE, receiver.name))) {
                if (filter.countDataTypes() > 0) {
                    app.registerReceiver((BroadcastReceiver) Class.forName(receiver.name)
                            .getDeclaredConstructor().newInstance(), filter);
                }
            }
        }
        Robolectric.setupContentProvider(TelephonyProvider.class, TelephonyProvider.AUTHORITY);
        Robolectric.setupContentProvider(EmailAccountProvider.class, EmailAccountProvider.AUTHORITY);
        Robolectric.setupContentProvider(SyncMLProvider.class, SyncMLProvider.AUTHORITY);
        Robolectric.setupContentProvider(DMTreeProvider.class, DMTreeProvider.AUTHORITY);
    }

    public void sim(String imsi, String serial, String operator) {
        ShadowTelephonyManager tm = shadowOf(app.getSystemService(TelephonyManager.class));
        tm.setSubscriberId(imsi);
        tm.setSimSerialNumber(serial);
        tm.setSimOperator(operator);
        tm.setNetworkOperator(operator);
    }

    /** Names an overlay file with these name=value lines for the settings table made next. */
    public static void overlay(String... lines) throws Exception {
        File file = File.createTempFile("overlay", ".properties");
        file.deleteOnExit();
        Files.write(file.toPath(), Arrays.asList(lines));
        System.setProperty(OverlayHelper.OVERLAY_PROPERTY, file.getPath());
    }

    public static Intent push(byte[] header, byte[] body, String type) {
        return new Intent(WAP_PUSH).setType(type).putExtra("header", header).putExtra("data", body);
    }

    public void send(Intent intent) {
        app.sendBroadcast(intent);
    }

    public void open(Class<? extends Activity> cls) {
        app.startActivity(new Intent(app, cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Runs what the app started until nothing is left, printing what shows. */
    public void run() throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < deadline) {
            main.idle();
            boolean progressed = false;
            // A finished screen is only destroyed here and nothing under it is resumed, unlike
            // Android, which brings back the activity below it in the task.
            if (activity != null && activity.get().isFinishing()) {
                activity.pause().stop().destroy();
                activity = null;
                progressed = true;
            }
            for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; progressed = true) {
                startService(intent);
            }
            for (Intent intent; (intent = shadowApp.getNextStartedActivity()) != null; progressed = true) {
                startActivity(intent);
            }
            // As on Android, stopSelf(id) stops a service only when id is its latest start's.
            progressed |= running.removeIf(c -> shadowOf(c.get()).isStoppedBySelf()
                    && (shadowOf(c.get()).getStopSelfId() == 0
                            || shadowOf(c.get()).getStopSelfId() == startIds.get(c))
                    && c.destroy() != null);
            show();
            if (!progressed && running.isEmpty() && main.isIdle()) {
                return;
            }
            if (!progressed) {
                Thread.sleep(5);
            }
        }
        // The app is stopped with an error after a minute of work, unlike Android, which lets
        // started services keep running.
        throw new IllegalStateException("the app is still running after a minute: " + running);
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) throws Exception {
        if (intent.getComponent() == null) {
            if (DM_LAUNCH.equals(intent.getAction())) {
                dmSessions.add(intent);
                out.println("== DM session asked for: ServerID=" + intent.getStringExtra("ServerID"));
            }
            return;
        }
        Class<? extends Service> cls =
                (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        for (ServiceController<? extends Service> c : running) {
            if (cls.isInstance(c.get())) {
                c.withIntent(intent).startCommand(0, ++startId);
                startIds.put(c, startId);
                return;
            }
        }
        running.add(Robolectric.buildService(cls, intent).create().startCommand(0, ++startId));
        startIds.put(running.get(running.size() - 1), startId);
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) throws Exception {
        if (activity != null) {
            // The screen already open is paused and stopped, then left out of the phone for good,
            // unlike Android, which keeps it on the back stack to resume later.
            activity.pause().stop();
            if (activity.get().isFinishing()) {
                activity.destroy();
            }
        }
        Class<? extends Activity> cls =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        activity = Robolectric.buildActivity(cls, intent).setup();
        out.println("== screen " + cls.getSimpleName() + buttons(activity.get().getWindow().getDecorView()));
    }

    /** The dialog on top, or null. */
    public Dialog dialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    public List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private void show() {
        Dialog dialog = dialog();
        if (dialog != null && dialog != shownDialog) {
            out.println("== dialog: " + title(dialog));
            if (dialog instanceof AlertDialog) {
                ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
                if (shadow.getMessage() != null) {
                    out.println(shadow.getMessage().toString().trim());
                }
                ListView list = ((AlertDialog) dialog).getListView();
                CharSequence[] items = list == null ? null : shadow.getItems();
                for (int i = 0; items != null && i < items.length; i++) {
                    out.println("  " + (list.isItemChecked(i) ? "[x] " : "[ ] ") + items[i]);
                }
            }
            View root = dialog.getWindow().getDecorView();
            out.println((find(root, EditText.class, null) != null ? "(entry field)" : "") + buttons(root));
        }
        shownDialog = dialog;
        for (Notification n : notifications()) {
            if (shownNotifications.add(n)) {
                out.println("== notification: " + n.tickerText);
            }
        }
        shownNotifications.retainAll(notifications());
    }

    public static String title(Dialog dialog) {
        CharSequence title = dialog instanceof AlertDialog
                ? shadowOf((AlertDialog) dialog).getTitle() : shadowOf(dialog).getTitle();
        return String.valueOf(title);
    }

    private static String buttons(View root) {
        StringBuilder sb = new StringBuilder();
        for (View v : views(root, new ArrayList<>())) {
            if (v instanceof Button && ((Button) v).getText().length() > 0) {
                sb.append(" [").append(((Button) v).getText()).append("]");
            }
        }
        return sb.toString();
    }

    /** The views of a tree that are visible, with their parents. */
    private static List<View> views(View v, List<View> all) {
        if (v.getVisibility() != View.VISIBLE) {
            return all;
        }
        all.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                views(((ViewGroup) v).getChildAt(i), all);
            }
        }
        return all;
    }

    /** The first visible view of a class in the tree, with this text when text is not null. */
    private static <T extends View> T find(View root, Class<T> cls, String text) {
        for (View v : views(root, new ArrayList<>())) {
            if (cls.isInstance(v) && (text == null
                    || ((TextView) v).getText().toString().equalsIgnoreCase(text))) {
                return cls.cast(v);
            }
        }
        return null;
    }

    /**
     * What the person does: "open" taps the notification, "back" cancels the dialog, "home" leaves
     * the screen, a button's text presses it, a list item's text taps it, other text is typed into
     * the entry field. Returns false when the line matches nothing on screen.
     */
    public boolean tap(String line) throws Exception {
        Dialog dialog = dialog();
        if ("open".equals(line) && !notifications().isEmpty()) {
            notifications().get(notifications().size() - 1).contentIntent.send();
            return true;
        }
        // "back" acts only on a dialog, unlike the Back key on Android, which with no dialog open
        // also finishes the screen.
        if (dialog != null && "back".equals(line)) {
            dialog.cancel();
            return true;
        }
        if (activity != null && "home".equals(line)) {
            // "home" destroys the screen, unlike Android, where Home only stops the activity and
            // keeps it in its task.
            activity.pause().stop().destroy();
            activity = null;
            return true;
        }
        View root = dialog != null ? dialog.getWindow().getDecorView()
                : activity != null ? activity.get().getWindow().getDecorView() : null;
        if (root == null) {
            return false;
        }
        Button button = find(root, Button.class, line);
        if (button != null) {
            return button.performClick();
        }
        if (dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null) {
            CharSequence[] items = shadowOf((AlertDialog) dialog).getItems();
            for (int i = 0; items != null && i < items.length; i++) {
                if (items[i].toString().equals(line)) {
                    shadowOf((AlertDialog) dialog).clickOnItem(i);
                    return true;
                }
            }
        }
        EditText entry = find(root, EditText.class, null);
        if (entry != null) {
            entry.setText(line);
            return true;
        }
        return false;
    }

    public List<String> rows(Uri uri) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            while (c != null && c.moveToNext()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    if (c.getString(i) != null && c.getString(i).length() > 0) {
                        sb.append(sb.length() > 0 ? ", " : "").append(c.getColumnName(i)).append('=')
                                .append(c.getString(i));
                    }
                }
                rows.add(sb.toString());
            }
        }
        return rows;
    }

    public List<String> queue() {
        String[] files = app.getDir("queue", 0).list();
        Arrays.sort(files);
        return Arrays.asList(files);
    }

    /**
     * Alarms are only listed and never fire, unlike Android, which delivers each operation when
     * its trigger time comes.
     */
    public List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    public List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowApp.getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /** Prints what is left: the providers' rows, alarms, broadcasts, DM sessions and queue. */
    public void report() {
        for (Uri uri : new Uri[] {CARRIERS, PREFERAPN, ACCOUNTS, SyncMLSettings.CONTENT_URI,
                SyncMLSettings.DataSource.CONTENT_URI, DMTREE}) {
            out.println("== " + uri);
            for (String row : rows(uri)) {
                out.println("  " + row);
            }
        }
        out.println("== alarms");
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
            out.println("  in " + (alarm.getTriggerAtMs() - System.currentTimeMillis() + 500) / 1000
                    + " s: " + shadowOf(alarm.operation).getSavedIntent().getAction());
        }
        out.println("== broadcasts sent\n  " + String.join("\n  ", broadcasts()));
        out.println("== DM sessions asked for: " + dmSessions.size());
        out.println("== queue: " + queue());
        out.println("== dump dir");
        for (File file : app.getDir("dump", 0).listFiles()) {
            out.println("  " + file.getName() + ": " + file.length() + " bytes");
        }
    }

    /**
     * Carries out a line of options and start (see the top of this file): the options change this
     * phone at once, the start is delivered to it. Returns false for any other line, a tap.
     */
    public boolean command(List<String> line) throws Exception {
        List<String> args = new ArrayList<>(line);
        String first = args.get(0);
        if (!first.startsWith("--") && !STARTS.contains(first) && !(first.equals("open") && args.size() == 2)) {
            return false;
        }
        String sim = imsi + serial + operator;
        while (!args.isEmpty() && args.get(0).startsWith("--")) {
            String name = args.remove(0);
            if (name.equals("--log")) {
                ShadowLog.stream = out;
                continue;
            } else if (name.equals("--stresstest")) {
                stresstest = true;
                continue;
            } else if (args.isEmpty()) {
                throw new IllegalArgumentException(USAGE);
            }
            String value = args.remove(0);
            switch (name) {
                case "--imsi" -> imsi = value;
                case "--serial" -> serial = value;
                case "--operator" -> operator = value;
                case "--sim-image" -> System.setProperty(SIMReaderSimulator.SIM_IMAGE_PROPERTY,
                        new File(value).getAbsolutePath());
                case "--overlay" -> System.setProperty(OverlayHelper.OVERLAY_PROPERTY,
                        new File(value).getAbsolutePath());
                case "--dm-tree" -> {
                    ContentValues status = new ContentValues();
                    status.put("dmavailability", value);
                    app.getContentResolver().update(DMTREESTATUS, status, null, null);
                }
                default -> throw new IllegalArgumentException(USAGE);
            }
        }
        if (!sim.equals(imsi + serial + operator)) {
            sim(imsi, serial, operator);
            out.println("== SIM: IMSI " + imsi + ", serial " + serial + ", operator " + operator);
        }
        String what = args.isEmpty() ? "" : args.get(0);
        if (what.equals("push") && (args.size() == 3 || args.size() == 4)) {
            Intent push = push(Files.readAllBytes(new File(args.get(1)).toPath()),
                    Files.readAllBytes(new File(args.get(2)).toPath()), args.size() > 3 ? args.get(3) : CONNECTIVITY);
            send(stresstest ? push.putExtra("stresstest", true) : push);
            stresstest = false;
        } else if (what.equals("boot") && args.size() == 1) {
            send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        } else if (what.equals("time-alert") && args.size() == 1) {
            send(new Intent(PACKAGE + ".TIME_ALERT"));
        } else if (what.equals("sim") && args.size() == 1) {
            send(new Intent(PACKAGE + ".TEST_SIM_PROVISIONING"));
        } else if (what.equals("open") && args.size() == 2) {
            open(Class.forName(PACKAGE + "." + args.get(1)).asSubclass(Activity.class));
        } else if (!args.isEmpty()) {
            throw new IllegalArgumentException(USAGE);
        }
        return true;
    }

    public static void main(String[] args) {
        System.setProperty("phone.args", String.join("\n", args));
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The phone's one run, inside Robolectric's sandbox. */
    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void run() throws Exception {
            List<String> args = Arrays.asList(System.getProperty("phone.args").split("\n"));
            Phone phone = new Phone(System.out);
            System.out.println("== SIM: IMSI " + IMSI + ", serial " + SERIAL + ", operator " + OPERATOR);
            if (!args.get(0).isEmpty() && !phone.command(args)) {
                throw new IllegalArgumentException(USAGE);
            }
            phone.run();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null; phone.run()) {
                System.out.println("> " + line);
                try {
                    if (!phone.command(Arrays.asList(line.trim().split("\\s+"))) && !phone.tap(line.trim())) {
                        System.out.println("(nothing to tap: " + line.trim() + ")");
                    }
                } catch (IllegalArgumentException | IOException | ClassNotFoundException e) {
                    System.out.println("(" + e + ")");
                }
            }
            phone.report();
        }
    }
}
