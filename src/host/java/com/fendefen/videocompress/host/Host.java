/*
 * Drives MainActivity under Robolectric, playing both the Android system and the Dart side. play
 * reads script lines and maps each one to a method: call, pick, grant or deny, tap, wait and save.
 * play settles after every line, and call, pick, answerPermission and tap also settle on their
 * main path, so tests see the same settled state. settle starts and destroys services and idles
 * the main looper, then reports new messages to Dart, notification changes and started activities.
 * start must run first, because it builds the activity and takes the messenger that call and
 * report use. toDart, started and the notifications snapshot persist across steps, so each report
 * prints only what is new.
 */
package com.fendefen.videocompress.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.fendefen.videocompress.MainActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays the Android host and the Dart side around MainActivity under Robolectric. As a test class
 * it plays the script named by -Dscript, one line at a time (see README); tests drive the same
 * steps through its methods.
 */
@RunWith(RobolectricTestRunner.class)
public class Host {

    /**
     * Null until start builds and sets up the activity.
     */
    public MainActivity activity;
    public Application application;
    /** Everything native code sent to Dart, oldest first. */
    public final List<BinaryMessenger.Sent> toDart = new ArrayList<>();
    /** Every activity the app started, oldest first. */
    public final List<Intent> started = new ArrayList<>();

    /**
     * Taken from the activity's engine in start; call delivers through it and report drains what
     * the app sent.
     */
    private BinaryMessenger messenger;
    /**
     * One controller per service class, so a second start of the same class reuses the created
     * instance and only issues another startCommand. Insertion order is creation order, which
     * listRunningServices follows.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Notification id to the text line last printed; report compares against it so only changes
     * and removals are printed.
     */
    private final Map<Integer, String> notifications = new HashMap<>();
    /**
     * Incremented before each startCommand, so the first start id is 1 and ids never repeat across
     * services within this Host.
     */
    private int startId;

    @Test
    public void play() throws Exception {
        start();
        // Paths.get receives null when -Dscript is not set, and the test fails there.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            // The check runs on the untrimmed line, so an indented "#" is not a comment; it
            // reaches perform and prints as an unknown command.
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            perform(line.trim());
            settle();
        }
    }

    public void start() {
        application = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        settle();
    }

    private void perform(String line) throws Exception {
        // The limit of 4 keeps spaces inside the fourth word, so in "call chan method {"a": 1}"
        // the JSON arrives whole as words[3].
        String[] words = line.split("\\s+", 4);
        switch (words[0]) {
            case "call":
                call(words[1], words[2], words.length > 3 ? words[3] : null);
                break;
            case "pick":
                pick(new File(words[1]));
                break;
            case "grant":
            case "deny":
                answerPermission(words[0].equals("grant"));
                break;
            case "tap":
                // The action title may contain spaces, so the line is split again with limit 3:
                // "tap 5 Cancel all" gives id 5 and title "Cancel all", where words[3] would hold
                // only the part after the third word.
                tap(Integer.parseInt(words[1]), words.length > 2 ? line.split("\\s+", 3)[2] : null);
                break;
            case "wait":
                waitForFFmpeg();
                break;
            case "save":
                save(Uri.parse(words[1]), new File(words[2]));
                break;
            // Unknown commands are printed and skipped, so the script keeps running.
            default:
                System.out.println("unknown command: " + words[0]);
        }
    }

    /** Delivers a call as Dart would, with a JSON object or null as its arguments; the reply is printed when the app gives it. */
    public CompletableFuture<Object> call(String channel, String method, String arguments) {
        // The reply may arrive later through main-thread work, so the returned future can still be
        // incomplete. The printing stage runs whenever it completes.
        CompletableFuture<Object> reply = new CompletableFuture<>();
        reply.thenAccept(value -> System.out.println("reply: " + method + " " + value));
        Object decoded = arguments == null ? null : fromJson(JsonParser.parseString(arguments));
        // false means no handler is registered on that channel; the reply then never completes.
        if (!messenger.deliver(channel, new MethodCall(method, decoded), reply::complete)) {
            System.out.println("no handler on " + channel);
        }
        // Runs the work the handler posted, which is usually what completes the reply before it is
        // returned.
        settle();
        return reply;
    }

    /** JSON as the Dart codec hands it over: a fraction is a Double, a whole number an Integer or Long. */
    private static Object fromJson(JsonElement json) {
        // Both a missing element and JSON null become null.
        if (json == null || json.isJsonNull()) {
            return null;
        }
        if (json.isJsonObject()) {
            // A HashMap, so the key order of the JSON object is not kept.
            Map<String, Object> map = new HashMap<>();
            json.getAsJsonObject().entrySet().forEach(e -> map.put(e.getKey(), fromJson(e.getValue())));
            return map;
        }
        if (json.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            json.getAsJsonArray().forEach(e -> list.add(fromJson(e)));
            return list;
        }
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (!primitive.isNumber()) {
            return primitive.getAsString();
        }
        String number = primitive.getAsString();
        // Only plain integers such as "-12" take this branch; "2.0" and "1e3" fall through to
        // Double. 42 stays an Integer, but 5000000000 cast to int gives 705032704, which differs,
        // so it stays a Long.
        if (number.matches("-?\\d+")) {
            long value = Long.parseLong(number);
            return value == (int) value ? (Object) (int) value : (Object) value;
        }
        return Double.parseDouble(number);
    }

    /** The system picker returns the file: it enters MediaStore, and its Uri goes back as the result. */
    public Uri pick(File file) throws IOException {
        // Consumes the next pending request for result, so successive picks answer open pickers in
        // the order they were started.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null) {
            System.out.println("no picker is open");
            return null;
        }
        Uri uri = enterIntoMediaStore(file);
        // The result goes to the activity as RESULT_OK, with the MediaStore Uri as its data.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        settle();
        return uri;
    }

    /** Enters a file into MediaStore as the system would hold it. */
    public Uri enterIntoMediaStore(File file) throws IOException {
        ContentResolver resolver = application.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        // The MIME type is guessed from the file name's extension; video/mp4 is used when the
        // extension is not recognised.
        String type = URLConnection.guessContentTypeFromName(file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, type != null ? type : "video/mp4");
        Uri uri = resolver.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            Files.copy(file.toPath(), out);
        }
        return uri;
    }

    /** Answers the last permission request the app made. */
    public void answerPermission(boolean grant) {
        // Only the most recent request is answered; any earlier unanswered request stays
        // unanswered.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            System.out.println("no permission was requested");
            return;
        }
        int[] results = new int[request.requestedPermissions.length];
        if (grant) {
            // Granting at the application level as well means later permission checks by the app
            // also see the grant. A deny does not revoke earlier grants.
            shadowOf(application).grantPermissions(request.requestedPermissions);
        }
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Every permission in the request gets the same result.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        settle();
    }

    /** Fires the content intent of a notification, or the intent of its action with that title. */
    public void tap(int id, String actionTitle) throws PendingIntent.CanceledException {
        // Looked up by id among the notifications currently posted.
        Notification notification = shadowOf(application.getSystemService(NotificationManager.class)).getNotification(id);
        if (notification == null) {
            System.out.println("no notification " + id);
            return;
        }
        PendingIntent intent = notification.contentIntent;
        if (actionTitle != null) {
            // When a title is given, the content intent is ignored. The last action whose title
            // matches wins, and no match leaves nothing to tap.
            intent = null;
            // A notification without actions is treated as having none to match.
            for (Notification.Action action : notification.actions == null ? new Notification.Action[0] : notification.actions) {
                if (actionTitle.contentEquals(action.title)) {
                    intent = action.actionIntent;
                }
            }
        }
        if (intent == null) {
            System.out.println("nothing to tap on notification " + id);
            return;
        }
        intent.send();
        settle();
    }

    /** Runs the main thread until no FFmpeg work is left. */
    public void waitForFFmpeg() throws InterruptedException {
        // FFmpeg sessions run on other threads. The sleep lets them progress, and settle runs the
        // callbacks they post to the main thread. The loop runs at least once, so a session that
        // has only just been queued is still waited for.
        do {
            Thread.sleep(20);
            settle();
        } while (FFmpegKit.unfinishedSessions() > 0);
        // Runs callbacks posted after the unfinished count dropped to zero.
        settle();
    }

    /** Writes what the app stored at a content Uri to a file. */
    public void save(Uri uri, File file) throws IOException {
        // The target file is overwritten if it exists. No settle follows, because reading changes
        // nothing in the app.
        try (InputStream in = application.getContentResolver().openInputStream(uri)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Creates and starts the services the app started, destroys those that stopped themselves, runs
     * what is due on the main thread, then reports what the app did.
     */
    public void settle() {
        boolean changed;
        // Repeats while a service was started or destroyed, since onStartCommand, onDestroy or the
        // main-thread work they trigger can start or stop further services.
        do {
            changed = false;
            Intent intent;
            // Drains every startService intent queued since the last pass.
            while ((intent = shadowOf(application).getNextStartedService()) != null) {
                changed = true;
                startService(intent);
            }
            // Iterates over a copy because entries are removed inside the loop.
            for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : new ArrayList<>(services.entrySet())) {
                // Only services that called stopSelf are destroyed, which runs onDestroy before
                // the controller is dropped.
                if (shadowOf(entry.getValue().get()).isStoppedBySelf()) {
                    changed = true;
                    entry.getValue().destroy();
                    services.remove(entry.getKey());
                }
            }
            // Refreshed on every pass, so app code that asks ActivityManager for running services
            // sees the current set.
            listRunningServices();
            // Runs the tasks that are due now on the main looper.
            shadowOf(Looper.getMainLooper()).idle();
        } while (changed);
        report();
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        try {
            // The started intent must name its component, whose class name is loaded here.
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = services.get(type);
            // Only the first start of a class creates the service and runs onCreate.
            if (controller == null) {
                controller = Robolectric.buildService(type, intent).create();
                services.put(type, controller);
            }
            // Delivers this intent with flags 0 and a fresh start id, as a repeated startService
            // would.
            controller.withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Advertises each service currently held, and none that were destroyed, as running.
     */
    private void listRunningServices() {
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (Class<?> type : services.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(application, type);
            running.add(info);
        }
        shadowOf(application.getSystemService(ActivityManager.class)).setServices(running);
    }

    private void report() {
        // takeSent drains the messages sent since the last report, so none is recorded twice.
        for (BinaryMessenger.Sent sent : messenger.takeSent()) {
            toDart.add(sent);
            System.out.println("to dart: " + sent.channel + " " + sent.method + " " + sent.arguments);
        }
        Map<Integer, String> now = new HashMap<>();
        for (android.service.notification.StatusBarNotification posted
                : shadowOf(application.getSystemService(NotificationManager.class)).getActiveNotifications()) {
            Notification n = posted.getNotification();
            // Missing title or text prints as "null", and missing progress extras read as 0; for
            // example, a title with no progress shows "progress 0/0".
            now.put(posted.getId(), n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " | progress "
                    + n.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        }
        // New ids and changed texts are printed; unchanged ones stay silent.
        now.forEach((id, text) -> {
            if (!text.equals(notifications.get(id))) {
                System.out.println("notification " + id + ": " + text);
            }
        });
        notifications.keySet().stream().filter(id -> !now.containsKey(id))
                .forEach(id -> System.out.println("notification " + id + " removed"));
        // Replaces the snapshot so the next report compares against what is posted now.
        notifications.clear();
        notifications.putAll(now);
        Intent intent;
        // Drains every activity start since the last report into started.
        while ((intent = shadowOf(application).getNextStartedActivity()) != null) {
            started.add(intent);
            // A chooser carries its target intent in EXTRA_INTENT, so a share prints both intents.
            Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            System.out.println("activity: " + describe(intent) + (inner == null ? "" : " with " + describe(inner)));
        }
    }

    /**
     * Action and type, then the first present of data Uri, EXTRA_STREAM Uri and component class
     * name; empty when none is set.
     */
    private static String describe(Intent intent) {
        Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        return intent.getAction() + " " + intent.getType() + " " + (intent.getData() != null ? intent.getData()
                : stream != null ? stream : intent.getComponent() != null ? intent.getComponent().getClassName() : "");
    }
}
