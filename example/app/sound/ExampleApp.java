package app.sound;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * Does the Flutter app's part: attaches the plug-in, sends the calls given in the system property
 * "calls" over its channel as the Dart side would, and prints each reply and the default sounds.
 * Calls are separated by ';', each a method name then key=value arguments; true and false are Booleans.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        BinaryMessenger messenger = new BinaryMessenger();
        FlutterPluginBinding binding = new FlutterPluginBinding(context, messenger);
        SoundPlugin plugin = new SoundPlugin();
        plugin.onAttachedToEngine(binding);

        // The shown channel stub calls the handler before invokeMethod returns, so each reply is
        // printed on its own line straight after its call.
        MethodChannel channel = new MethodChannel(messenger, "anisound_plugin");
        // With the property unset, the split yields one empty call, which the check below skips.
        for (String call : System.getProperty("calls", "").split(";")) {
            String[] words = call.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            Map<String, Object> arguments = new HashMap<>();
            for (int i = 1; i < words.length; i++) {
                // Limit 2 keeps later '=' in the value: "path=a=b" gives path -> "a=b". A word
                // without '=' maps to an empty string.
                String[] pair = words[i].split("=", 2);
                String value = pair.length > 1 ? pair[1] : "";
                // Only the exact words true and false become Booleans; numbers stay strings.
                arguments.put(pair[0], value.equals("true") || value.equals("false") ? Boolean.valueOf(value) : value);
            }
            Object[] reply = {null};
            // A separate flag tells a null reply from no reply at all; arrays let the lambda write
            // back.
            boolean[] replied = {false};
            channel.invokeMethod(words[0], arguments, result -> {
                reply[0] = result;
                replied[0] = true;
            });
            System.out.println(call.trim() + " -> " + (replied[0] ? reply[0] : "(no reply)"));
        }

        // These are read after the calls, so they show what the setters left.
        ContentResolver resolver = context.getContentResolver();
        System.out.println("ringtone: " + Settings.System.getString(resolver, Settings.System.RINGTONE));
        System.out.println("notification: " + Settings.System.getString(resolver, Settings.System.NOTIFICATION_SOUND));
        System.out.println("alarm: " + Settings.System.getString(resolver, Settings.System.ALARM_ALERT));
        plugin.onDetachedFromEngine(binding);
    }
}
