/*
 * Handles calls arriving on a Flutter method channel and answers each with a text reply. It can
 * set the device's default ringtone, notification or alarm sound, export a sound into the shared
 * Music collection, and read two values from the app's private preferences. The sound-setting
 * paths first make sure a local copy exists, copying a bundled Flutter asset into the app's
 * external files directory when needed. They then register that copy with MediaStore and hand the
 * returned content URI to RingtoneManager. On Android 10 and later the bytes are streamed into a
 * new MediaStore row, while older versions store the file path in the row instead. setupChannel,
 * called from onAttachedToEngine, fills the shared context and channel fields, and the storage and
 * settings methods depend on that context being set; failures also come back as text through
 * result.success.
 */
package app.sound;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Flutter plugin that sets ringtone, notification and alarm sounds and exports sounds to the Music folder. */
public class SoundPlugin implements FlutterPlugin, MethodCallHandler {

    /**
     * Application context stored by setupChannel, used for the content resolver, assets, external
     * files directory, preferences and launching the settings screen.
     */
    private Context context;

    /**
     * Null until setupChannel runs; once it is non-null, later setupChannel calls return early, so
     * the first context stored is kept.
     */
    private MethodChannel channel;

    /*
    * Set sound for the specific type (notification, alarm, ringtone)
    * from downloaded file
    * @param soundFile the file containing the audio
    * @param soundName the title of the sound file
    * @param isNotif should set to notification
    * @param isAlarm should set to alarm
     */
    private String setSoundFromFile(File soundFile, String soundName, boolean isNotif, boolean isAlarm) {
        // Notification takes precedence over alarm: with isNotif and isAlarm both true the label
        // is "Notification", and with both false it is "Ringtone". The label prefixes the row
        // title and the success message.
        String type = "Ringtone";
        if (isNotif) {
            type = "Notification";
        } else if (isAlarm) {
            type = "Alarm";
        }
        Log.e("SET", type);
        ContentValues values = new ContentValues();
        // Label and name are joined with no separator, so "Alarm" and "bell.mp3" give the title
        // "Alarmbell.mp3".
        values.put(MediaStore.MediaColumns.TITLE, type + soundName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        values.put(MediaStore.MediaColumns.SIZE, soundFile.length());
        // All three ringtone, notification and alarm flags are set true whichever type was chosen,
        // and IS_MUSIC is false, so the row is marked for sound use rather than as music.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
        values.put(MediaStore.Audio.Media.IS_ALARM, true);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        // From Android 10 the row is inserted without a file path, and the bytes are then written
        // through the resolver into the new content URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri newUri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            OutputStream outputStream = null;
            try {
                // Any exception while opening the write stream for the new row ends the call with
                // the creation error string.
                outputStream = context.getContentResolver().openOutputStream(newUri);
            }
            catch (Exception exception) {
                return "Error:Failed to create sound file";
            }
            try {
                // The whole file is read into one buffer sized by its length cast to int; a
                // 300,000-byte file gives a 300,000-byte array written in a single call.
                int fileSize = (int) soundFile.length();
                byte[] soundBytes = new byte[fileSize];
                try (BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(soundFile))) {
                    bufferedInputStream.read(soundBytes, 0, fileSize);
                }
                outputStream.write(soundBytes);
                outputStream.close();
                outputStream.flush();
            } catch (Exception exception) {
                // On a read or write failure the new row is deleted before returning, so no entry
                // is left without audio data.
                context.getContentResolver().delete(newUri, null, null);
                return "Error:Failed to create sound file";
            } finally {
                // A return inside this finally block replaces any value returned by the try or
                // catch above.
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    }
                    catch (Exception exception) {
                        return "Error:Failed to create sound file";
                    }
                }
            }

            // The new content URI becomes the system default for the chosen type. This needs
            // write-settings permission, which onMethodCall checks first. Any Throwable here gives
            // the settings error string, and the inserted row is kept.
            try {
                if (isNotif) {
                    RingtoneManager.setActualDefaultRingtoneUri(
                            context, RingtoneManager.TYPE_NOTIFICATION, newUri);
                } else if (isAlarm) {
                    RingtoneManager.setActualDefaultRingtoneUri(
                            context, RingtoneManager.TYPE_ALARM, newUri);
                } else {
                    RingtoneManager.setActualDefaultRingtoneUri(
                            context, RingtoneManager.TYPE_RINGTONE, newUri);
                }
                // For example "Notification set successfully".
                return type + " set successfully";
            } catch (Throwable t) {
                return "Error:Failed to change sound settings";
            }
        } else {
            // Before Android 10 the row records the file's absolute path in DATA, and the content
            // URI to insert into is derived from that same path.
            values.put(MediaStore.MediaColumns.DATA, soundFile.getAbsolutePath());
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(soundFile.getAbsolutePath());
            Uri newUri = context
                    .getContentResolver()
                    .insert(uri, values);
            // Remove an existing entry for the same path and insert again
            if (newUri == null) {
                context.getContentResolver().delete(
                        uri,
                        MediaStore.MediaColumns.DATA + "=?",
                        new String[]{soundFile.getAbsolutePath()}
                );
                // This second insert follows removal of the row for the same path. If it also
                // fails, no row holds the sound and the error string is returned.
                newUri = context.getContentResolver().insert(uri, values);
            }
            if (newUri == null) {
                return "Error:Failed to create sound file";
            }
            Log.d("SQLITE", newUri.toString());

            try {
                // Same type dispatch as the Android 10 branch, applied to the path-based row.
                if (isNotif) {
                    RingtoneManager.setActualDefaultRingtoneUri(
                            context, RingtoneManager.TYPE_NOTIFICATION, newUri);
                } else if (isAlarm) {
                    RingtoneManager.setActualDefaultRingtoneUri(
                            context, RingtoneManager.TYPE_ALARM, newUri);
                } else {
                    RingtoneManager.setActualDefaultRingtoneUri(
                            context, RingtoneManager.TYPE_RINGTONE, newUri);
                }
                return type + " set successfully";
            } catch (Throwable t) {
                return "Error:Failed to change sound settings";
            }
        }
    }

    /*
    * Set sound for the specific type (notification, alarm, ringtone)
    * from a bundled asset
    * @param assetPath the path to the asset containing the sound file
    * @param soundName the title of the sound file
    * @param isNotif should set to notification
    * @param isAlarm should set to alarm
     */
    private String setSoundFromAsset(String assetPath, String soundName, boolean isNotif, boolean isAlarm) {
        // Same label rule as setSoundFromFile. The label is also part of the local file name, so
        // one asset set as both ringtone and alarm gets two separate copies.
        String type = "Ringtone";
        if (isNotif) {
            type = "Notification";
        } else if (isAlarm) {
            type = "Alarm";
        }
        // The local path is the external files directory, a separator, the label and the name,
        // e.g. ".../files/Ringtonebell.mp3" for soundName "bell.mp3".
        String filePath = context.getExternalFilesDir(null)
                + File.separator + type
                + soundName;
        // An existing copy is reused without checking its content, so the asset is copied only on
        // the first request for each label and name pair.
        if (!new File(filePath).exists()) {
            try {
                // Flutter bundles its assets under "flutter_assets/" in the APK asset tree, so the
                // Dart-side asset path gets that prefix.
                copyAssetToFile(context, "flutter_assets/" + assetPath, filePath);
            } catch (IOException e) {
                e.printStackTrace();
                return "Error:Failed to create sound file";
            }
        }
        File soundFile = new File(filePath);
        // Delegating here gives asset and external-file requests the same MediaStore insert,
        // default change and result strings.
        return setSoundFromFile(soundFile, soundName, isNotif, isAlarm);
    }

    // Asset Utility Methods

    // Method to copy assets from the assets to regular file
    private void copyAssetToFile(Context context, String assetSrcPath, String destPath) throws IOException {
        // try-with-resources closes both streams even when the copy throws; the IOException
        // reaches the caller, which turns it into a result string.
        try (InputStream assetIn = context.getAssets().open(assetSrcPath);
             OutputStream destOut = new FileOutputStream(destPath)) {
            copyStream(assetIn, destOut);
            destOut.flush();
        }
    }

    /**
     * Copies in 5 KiB chunks until read returns 0 or -1, e.g. a 12,000-byte input is written as
     * 5120, 5120 and 1760 bytes. The caller owns both streams and closes them.
     */
    private void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        final int buffLen = 5 * 1024;
        byte[] buff = new byte[buffLen];
        int len;
        while ((len = inputStream.read(buff)) > 0) {
            outputStream.write(buff, 0, len);
        }
    }

    // File Utility Methods

    private void copyFile(Context context, String inputPath, String outputPath) throws IOException {
        // Same pattern as copyAssetToFile, but the source is a file path, and IOException again
        // propagates to the caller.
        try (InputStream in = new FileInputStream(inputPath);
             OutputStream out = new FileOutputStream(outputPath)) {
            copyStream(in, out);
            out.flush();
        }
    }

    // Exports a sound to the Music folder
    public String downloadSound(String soundPath, String soundName, boolean fromAssets) {
        // These columns are shared by both branches. DISPLAY_NAME takes the extension from the
        // last dot in soundPath, so soundName "Bell" with soundPath "sounds/bell.mp3" gives
        // "Bell.mp3".
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, soundName);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, soundName + soundPath.substring(soundPath.lastIndexOf(".")));
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        values.put(MediaStore.Audio.Media.ARTIST, "Anisound");
        values.put(MediaStore.Audio.Media.IS_MUSIC, true);

        // Android 10 and later first makes a private copy in the external files directory, then
        // streams it into a pending Music row.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            //Android 10 and higher
            File soundFile = new File(context.getExternalFilesDir(null)
                    + File.separator + soundName
                    + soundPath.substring(soundPath.lastIndexOf(".")));
            Log.e("DIRECTORY", context.getExternalFilesDir(null).toString());
            if (fromAssets) {
                // An existing private copy counts as already exported, so this returns before any
                // new Music entry is created.
                if (soundFile.exists()) {
                    return "Sound file is already downloaded.";
                }
                try {
                    copyAssetToFile(context, "flutter_assets/" + soundPath, soundFile.getAbsolutePath());
                } catch (IOException e) {
                    // A failed copy ends the export before any MediaStore row is inserted.
                    e.printStackTrace();
                    // The failure text here differs from the "Error:" prefix used by the
                    // sound-setting methods.
                    return "Failed to save the sound";
                }
            } else {
                if (soundFile.exists()) {
                    return "Sound file is already downloaded.";
                }
                try {
                    copyFile(context, soundPath, soundFile.getAbsolutePath());
                } catch (IOException e) {
                    e.printStackTrace();
                    return "Failed to save the sound";
                }

            }
            ContentResolver resolver = context.getApplicationContext().getContentResolver();
            OutputStream stream = null;
            // The primary shared storage volume, combined with RELATIVE_PATH set to Music, places
            // the new entry in the Music folder.
            Uri uri = MediaStore.Audio.Media.getContentUri("external_primary");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MUSIC);
            values.put(MediaStore.MediaColumns.SIZE, soundFile.length());
            // IS_PENDING 1 keeps the row hidden from other apps while its bytes are written; it is
            // cleared after the copy succeeds.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri newUri = context.getContentResolver().insert(uri, values);


            try {
                stream = context.getContentResolver().openOutputStream(newUri);
            }
            catch (Exception exception) {
                return "Failed to save the sound";
            }
            try {
                // Same whole-file buffer approach as setSoundFromFile, sized by the private copy's
                // length.
                int fileSize = (int) soundFile.length();
                byte[] soundBytes = new byte[fileSize];
                try (BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(soundFile))) {
                    bufferedInputStream.read(soundBytes, 0, fileSize);
                }
                stream.write(soundBytes);
                stream.close();
                stream.flush();
            } catch (Exception exception) {
                // Deleting the pending row on failure avoids leaving an empty, hidden entry in
                // Music.
                resolver.delete(newUri, null, null);
                return "Failed to save the sound";
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    }
                    catch (Exception exception) {
                        return "Failed to save the sound";
                    }
                }
            }
            // Clearing the values means the update changes only IS_PENDING and leaves the other
            // inserted columns as they are.
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);       //this item is not pending anymore
            resolver.update(newUri, values, null, null);
            if (newUri != null) {
                return "Sound saved successfully in Music";
            }
            return "Failed to save the sound";
        }
        String path = null;
        // Before Android 10 the file is copied straight into the public Music directory, named
        // from soundName plus the source extension.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
                    + File.separator + soundName
                    + soundPath.substring(soundPath.lastIndexOf("."));
            Log.e("DIRECTORY", path);
            // Creates the Music directory if it is absent. The outcome is only logged, and a copy
            // into a missing directory then fails with IOException, which becomes the failure
            // string.
            if (!Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).exists()) {
                if (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).mkdirs()) {
                    Log.d("DIRECTORY", "Successfully created the parent dir:" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getName());
                } else {
                    Log.d("DIRECTORY", "Failed to create the parent dir:" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getName());
                }
            }
        }
        File soundFile = new File(path);

        if (fromAssets) {
            // Here an existing file in Music counts as already downloaded, so nothing is copied or
            // inserted.
            if (soundFile.exists()) {
                return "Sound file is already downloaded.";
            }
            try {
                copyAssetToFile(context, "flutter_assets/" + soundPath, path);
            } catch (IOException e) {
                e.printStackTrace();
                return "Failed to save the sound";
            }
        } else {
            if (soundFile.exists()) {
                return "Sound file is already downloaded.";
            }
            try {
                copyFile(context, soundPath, path);
            } catch (IOException e) {
                e.printStackTrace();
                return "Failed to save the sound";
            }

        }


        // DATA points the row at the file just copied into Music, so no stream write is needed; a
        // null insert result is reported as failure.
        values.put(MediaStore.MediaColumns.DATA, soundFile.getAbsolutePath());
        Uri newUri = context
            .getContentResolver()
            .insert(MediaStore.Audio.Media.getContentUri("external"), values);
        if (newUri != null) {
            return "Sound saved successfully in Music";
        }
        return "Failed to save the sound";
    }

    /**
     * Only the first call takes effect, because a non-null channel makes later calls return before
     * replacing the context or the handler.
     */
    public void setupChannel(Context context, BinaryMessenger messenger) {
        if (this.channel != null) {
            return;
        }
        this.context = context;
        this.channel = new MethodChannel(messenger, "anisound_plugin");
        this.channel.setMethodCallHandler(this);
    }

    /**
     * Reads a boolean from the "app_data" preferences and gives false when the key is absent.
     */
    public boolean isPurchased() {
        SharedPreferences settings = this.context.getSharedPreferences("app_data", Context.MODE_PRIVATE);
        boolean purchaseDone = settings.getBoolean("purchaseDone", false);
        return purchaseDone;
    }

    /**
     * Only the presence of the key matters and its value is ignored: "1" when any value is stored,
     * "-1" otherwise.
     */
    public String getDailyTimeState() {
        String dailyState = "-1";
        SharedPreferences settings = this.context.getSharedPreferences("app_data", Context.MODE_PRIVATE);
        boolean hasDailyTime = settings.contains("dailyTime");
        if (hasDailyTime) {
            dailyState = "1";
        }
        return dailyState;
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        // The application context comes from the binding, so it outlives any single activity.
        setupChannel(binding.getApplicationContext(), binding.getBinaryMessenger());
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Only the handler is removed; the channel field stays set, so a later setupChannel call
        // on this same instance returns early.
        this.channel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        // Dispatches on the method name, and every handled branch replies exactly once through
        // result.success, errors included.
        if (call.method.equals("setRingtone")) {
            String path = call.argument("path");
            // If setting is enabled
            if (!checkWriteSettingsPermission()) {
                // This reply text differs from the other setting branches, which answer "No
                // permission to change settings".
                result.success("No permission");
            } else {
                // The name is the text after the last slash, e.g. "assets/sounds/bell.mp3" gives
                // "bell.mp3". With no slash, lastIndexOf gives -1, so the whole path is used.
                String soundName = path.substring(path.lastIndexOf("/") + 1);
                String returnMessage = setSoundFromAsset(path, soundName, false, false);
                result.success(returnMessage);
                return;
            }
        } else if (call.method.equals("setNotification")) {
            String path = call.argument("path");
            if (!checkWriteSettingsPermission()) {
                result.success("No permission to change settings");
            } else {
                String soundName = path.substring(path.lastIndexOf("/") + 1);
                String returnMessage = setSoundFromAsset(path, soundName, true, false);
                result.success(returnMessage);
                return;
            }
        } else if (call.method.equals("checkIfPurchasedUnlimitedCoins")) {
            // The preference boolean goes back to Dart as the string "true" or "false".
            boolean purchaseDone = isPurchased();
            if (purchaseDone) {
                result.success("true");
                return;
            }
            result.success("false");
            return;
        } else if (call.method.equals("setAlarm")) {
            String path = call.argument("path");
            if (!checkWriteSettingsPermission()) {
                result.success("No permission to change settings");
            } else {
                String soundName = path.substring(path.lastIndexOf("/") + 1);
                String returnMessage = setSoundFromAsset(path, soundName, false, true);
                result.success(returnMessage);
                return;
            }
        } else if (call.method.equals("setExternal")) {
            String path = call.argument("path");
            // setExternal takes an on-device file path rather than an asset, and reads both type
            // flags from the call arguments as booleans.
            boolean isNotif = call.argument("notif");
            boolean isAlarm = call.argument("alarm");
            if (!checkWriteSettingsPermission()) {
                result.success("No permission to change settings");
            } else {
                String soundName = path.substring(path.lastIndexOf("/") + 1);
                String returnMessage = setSoundFromFile(
                        new File(path),
                        soundName,
                        isNotif,
                        isAlarm
                );
                result.success(returnMessage);
                return;
            }
        } else if (call.method.equals("downloadSound")) {
            // Exporting changes no system settings, so this branch runs without the write-settings
            // check.
            String soundPath = call.argument("soundPath");
            String soundName = call.argument("soundName");
            boolean fromAssets = call.argument("fromAssets");
            String returnMessage = downloadSound(soundPath, soundName, fromAssets);
            result.success(returnMessage);
        } else if (call.method.equals("getOldCoins")){
            // Replies with the "1" or "-1" string from getDailyTimeState.
            String dailyState = getDailyTimeState();
            result.success(dailyState);
            return;
        } else {
            // Unknown method names return without calling result at all.
            return;
        }
    }

    /**
     * Below Android 6.0 write-settings is granted at install, so permission is true and no settings
     * screen is opened.
     */
    private boolean checkWriteSettingsPermission() {
        boolean permission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From Android 6.0, write-settings access must be granted by the user and is read at
            // call time.
            permission = Settings.System.canWrite(context);
        }
        if (!permission) {
            // When access is missing, this opens the system write-settings screen for this
            // package. NEW_TASK is added because the call starts from an application context
            // rather than an activity. The method still returns false at once, so the caller
            // replies with a no-permission message and the request must be repeated after the user
            // grants access.
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.putExtra("app_package", context.getPackageName());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT) {
                intent.putExtra("app_uid", context.getApplicationInfo().uid);
            }
            intent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        return permission;
    }
}
