/*
 * Exercises the sound plug-in under Robolectric by sending calls over the "anisound_plugin"
 * channel, as the Dart side would, and checking the reply strings and their side effects. Before
 * each test the plug-in is attached to a fresh messenger. Side effects are read back through the
 * content resolver, shared preferences and the started-activity queue. defaults() takes a snapshot
 * of the three system sound settings before a call, so assertOnlyDefaultSet can tell which one
 * moved. The last test rewrites Build.VERSION.SDK_INT and restores it in a finally block, so later
 * tests see the real level.
 */
package app.sound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SoundPluginTest {
    /**
     * The path as sent over the channel; the tests read the expected bytes from the app assets by
     * putting "flutter_assets/" in front of it.
     */
    private static final String ASSET = "sounds/bell.mp3";
    /**
     * The order gives the slot numbers the tests use: 0 is the ringtone, 1 the notification sound
     * and 2 the alarm.
     */
    private static final String[] DEFAULTS = {
            Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};

    private Application context;
    private ContentResolver resolver;
    private SoundPlugin plugin;
    private FlutterPluginBinding binding;
    private MethodChannel channel;

    @Before
    public void attach() {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        // A new messenger for each test starts with an empty handler map, so no handler from an
        // earlier test can answer here.
        BinaryMessenger messenger = new BinaryMessenger();
        binding = new FlutterPluginBinding(context, messenger);
        plugin = new SoundPlugin();
        plugin.onAttachedToEngine(binding);
        // The name must match the one the plug-in registers under, or invokeMethod finds no
        // handler and every call returns null.
        channel = new MethodChannel(messenger, "anisound_plugin");
    }

    /** Sends a call over the channel with key, value pairs; the reply, or null when none came. */
    private Object call(String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        // Arguments must alternate key and value. An odd count throws on the last key, and
        // ("path", ASSET) becomes {path=sounds/bell.mp3}.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        // A one-element array lets the lambda write the reply. The channel calls the handler in
        // the same thread, so the value is set before return only if success ran during the call.
        Object[] reply = {null};
        channel.invokeMethod(method, arguments, result -> reply[0] = result);
        return reply[0];
    }

    private String[] defaults() {
        String[] values = new String[DEFAULTS.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = Settings.System.getString(resolver, DEFAULTS[i]);
        }
        return values;
    }

    /** Asserts that only default slot changed, to a new audio row titled title that holds bytes. */
    private void assertOnlyDefaultSet(String[] before, int slot, String title, byte[] bytes) throws IOException {
        // The other two slots must be unchanged and this slot must differ. This catches a call
        // that writes the wrong setting or none at all.
        String[] after = defaults();
        for (int i = 0; i < after.length; i++) {
            if (i != slot) {
                assertEquals(before[i], after[i]);
            }
        }
        assertNotEquals(before[slot], after[slot]);
        Uri row = Uri.parse(after[slot]);
        // The expected title is the type word joined to the file name, for example "Ringtone" +
        // "bell.mp3" gives "Ringtonebell.mp3".
        try (Cursor cursor = resolver.query(row, new String[]{MediaStore.MediaColumns.TITLE}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(title, cursor.getString(0));
        }
        assertArrayEquals(bytes, read(resolver.openInputStream(row)));
    }

    private static byte[] read(InputStream in) throws IOException {
        // try-with-resources closes the stream handed in, so callers can pass a freshly opened
        // stream inline.
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    private File writeFile(String name) throws IOException {
        File file = new File(context.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The content includes the name, so each file's bytes differ and the byte comparison
            // proves which file was copied.
            out.write(("sound " + name).getBytes());
        }
        return file;
    }

    @Test
    public void setsBundledSoundAsTheMatchingDefault() throws IOException {
        byte[] asset = read(context.getAssets().open("flutter_assets/" + ASSET));
        // A case's index is also its slot in DEFAULTS.
        String[][] cases = {{"setRingtone", "Ringtone"}, {"setNotification", "Notification"}, {"setAlarm", "Alarm"}};
        for (int slot = 0; slot < cases.length; slot++) {
            String[] before = defaults();
            assertEquals(cases[slot][1] + " set successfully", call(cases[slot][0], "path", ASSET));
            assertOnlyDefaultSet(before, slot, cases[slot][1] + "bell.mp3", asset);
        }
    }

    @Test
    public void setExternalPicksTheSlotByItsFlagsAndNotifWins() throws IOException {
        File file = writeFile("own.mp3");
        byte[] bytes = read(new FileInputStream(file));
        // notif, alarm, the slot that changes, its type word
        Object[][] cases = {{false, false, 0, "Ringtone"}, {true, false, 1, "Notification"},
                {false, true, 2, "Alarm"}, {true, true, 1, "Notification"}};
        for (Object[] c : cases) {
            String[] before = defaults();
            assertEquals(c[3] + " set successfully",
                    call("setExternal", "path", file.getAbsolutePath(), "notif", c[0], "alarm", c[1]));
            assertOnlyDefaultSet(before, (int) c[2], c[3] + "own.mp3", bytes);
        }
    }

    @Test
    public void downloadSoundExportsToMusicOnce() throws IOException {
        File file = writeFile("mine.mp3");
        Object[][] cases = {
                {ASSET, "Bell", true, read(context.getAssets().open("flutter_assets/" + ASSET))},
                {file.getAbsolutePath(), "Mine", false, read(new FileInputStream(file))}};
        for (Object[] c : cases) {
            assertEquals("Sound saved successfully in Music",
                    call("downloadSound", "soundPath", c[0], "soundName", c[1], "fromAssets", c[2]));
            // IS_PENDING of 0 means the row is finished and visible. RELATIVE_PATH must begin with
            // Music.
            Uri audio = MediaStore.Audio.Media.getContentUri("external_primary");
            String[] columns = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.RELATIVE_PATH,
                    MediaStore.MediaColumns.IS_PENDING};
            try (Cursor cursor = resolver.query(audio, columns,
                    MediaStore.MediaColumns.TITLE + "=?", new String[]{(String) c[1]}, null)) {
                assertTrue(cursor.moveToFirst());
                assertTrue(cursor.getString(1).startsWith("Music"));
                assertEquals(0, cursor.getInt(2));
                assertArrayEquals((byte[]) c[3], read(resolver.openInputStream(
                        Uri.withAppendedPath(audio, cursor.getString(0)))));
            }
            // Repeating the identical call must be reported as a duplicate rather than saving a
            // second copy.
            assertEquals("Sound file is already downloaded.",
                    call("downloadSound", "soundPath", c[0], "soundName", c[1], "fromAssets", c[2]));
        }
    }

    @Test
    public void purchaseFlagIsReadFromTheAppsPreferences() {
        // The reply is the string "false" or "true", not a Boolean, read from key purchaseDone in
        // the "app_data" preferences.
        assertEquals("false", call("checkIfPurchasedUnlimitedCoins"));
        context.getSharedPreferences("app_data", Context.MODE_PRIVATE).edit().putBoolean("purchaseDone", true).commit();
        assertEquals("true", call("checkIfPurchasedUnlimitedCoins"));
    }

    @Test
    public void oldCoinsTellWhetherTheDailyTimeKeyExists() {
        assertEquals("-1", call("getOldCoins"));
        // Even an empty value turns -1 into 1, so only the key's presence is expected to matter.
        context.getSharedPreferences("app_data", Context.MODE_PRIVATE).edit().putString("dailyTime", "").commit();
        assertEquals("1", call("getOldCoins"));
    }

    @Test
    public void detachedPluginAndUnknownMethodsGetNoReply() {
        // "playSound" is expected to get no reply. After detaching, a known method also gets none,
        // since no handler is left for the channel.
        assertNull(call("playSound"));
        plugin.onDetachedFromEngine(binding);
        assertNull(call("getOldCoins"));
    }

    @Test
    public void withoutWriteSettingsTheSettersOpenTheSettingsScreen() throws IOException {
        // Marks the WRITE_SETTINGS app-op as errored for this app's uid, so the setters see the
        // grant as missing.
        shadowOf((AppOpsManager) context.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, context.getApplicationInfo().uid,
                context.getPackageName(), AppOpsManager.MODE_ERRORED);
        String[] before = defaults();
        String path = writeFile("own.mp3").getAbsolutePath();
        // setRingtone expects the shorter "No permission"; the other three expect the longer
        // message.
        Object[][] cases = {{"No permission", "setRingtone"}, {"No permission to change settings", "setNotification"},
                {"No permission to change settings", "setAlarm"}, {"No permission to change settings", "setExternal"}};
        for (Object[] c : cases) {
            // setExternal gets a real file and the others the asset. With notif true, setExternal
            // would target the notification slot.
            assertEquals(c[0], call((String) c[1], "path", c[1].equals("setExternal") ? path : ASSET,
                    "notif", true, "alarm", false));
            Intent started = shadowOf(context).getNextStartedActivity();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, started.getAction());
            // The settings screen must point at this package through a "package:" data URI.
            // FLAG_ACTIVITY_NEW_TASK is checked because the start comes from the application
            // context.
            assertEquals("package:app.sound", started.getDataString());
            assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }
        // None of the four denied calls may change any default.
        assertArrayEquals(before, defaults());
    }

    @Test
    public void missingSourcesAreReported() {
        assertEquals("Error:Failed to create sound file", call("setRingtone", "path", "sounds/none.mp3"));
        assertEquals("Failed to save the sound",
                call("downloadSound", "soundPath", "sounds/none.mp3", "soundName", "None", "fromAssets", true));
        // Below Android 6.0 write-settings needs no grant; below 10 the export copies into Music itself.
        int sdk = Build.VERSION.SDK_INT;
        try {
            // LOLLIPOP_MR1 is API 22, below 6.0's API 23, so no grant is needed and no settings
            // screen may open. The missing asset still fails.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
            assertEquals("Error:Failed to create sound file", call("setRingtone", "path", "sounds/none.mp3"));
            assertNull(shadowOf(context).getNextStartedActivity());
            // P is API 28, below Android 10's API 29, so the older copy-into-Music path runs and
            // must fail the same way.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
            assertEquals("Failed to save the sound",
                    call("downloadSound", "soundPath", "sounds/none.mp3", "soundName", "None", "fromAssets", true));
        } finally {
            // SDK_INT is a static field shared by later tests, so it is put back even when an
            // assertion fails.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
