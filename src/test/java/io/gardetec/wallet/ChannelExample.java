/*
 * Runs the app in Robolectric from a text script and prints, after each line, what followed from
 * it. A line is one of four things: a socket event the OrderServer emits to the newest connection,
 * a tap on an overlay view named by id, a wait that advances the main looper's clock, or a channel
 * call made through Device.call. After each line it lets work settle, then prints only what
 * changed: Device events, started activities, a newly shown overlay, new HTTP requests and the
 * music volume.
 */
package io.gardetec.wallet;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.gardetec.wallet.services.Device;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import orderserver.OrderServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the Dart side of the app, line by line from the file -Dscript names (see the README),
 * against the order-server stand-in, and prints what the app does.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelExample {
    @Test
    public void run() throws Exception {
        try (OrderServer server = new OrderServer()) {
            // The order server's URLs go into ServiceUtil before the activity, or any service it
            // starts, exists.
            Device.setUp(server);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            // These are baselines, so a volume is printed only when it changes and a request only
            // the first time it is seen.
            int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC), requests = 0;
            View overlay = null;
            for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
                if (line.isBlank() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                // A limit of 2 keeps the argument whole even if it has spaces: "newOrder {'a': 1}"
                // gives newOrder and "{'a': 1}". With no space, rest is null.
                String[] words = line.split(" ", 2);
                String rest = words.length > 1 ? words[1] : null;
                if (words[0].equals("newOrder") || words[0].equals("orderCancel")) {
                    // An event can only be emitted to a connected socket, and the newest
                    // connection is the target. If none connects within 10 s, the list is empty
                    // and get(-1) throws.
                    Device.await(() -> Device.logged("BACKGROUND_SERVICE", "Socket Connected"));
                    String address = server.connections.get(server.connections.size() - 1);
                    System.out.println("  server sent it to " + server.emit(address, words[0], rest) + " client(s) of " + address);
                } else if (words[0].equals("tap")) {
                    Device.overlay().findViewById(activity.getResources().getIdentifier(rest, "id", activity.getPackageName())).performClick();
                } else if (words[0].equals("wait")) {
                    // This advances the looper's clock, not real time, so delayed tasks such as a
                    // countdown run at once.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(rest)));
                } else {
                    Object reply = Device.call(activity, words[0], rest);
                    System.out.println(reply == null ? "  no reply" : "  reply: " + reply);
                }
                // A real 1.5 s, with services run and the looper idled, lets the socket and HTTP
                // threads deliver before anything is printed.
                long end = System.currentTimeMillis() + 1500;
                Device.await(() -> System.currentTimeMillis() > end);
                Device.events.forEach(event -> System.out.println("  " + event));
                Device.events.clear();
                for (Intent intent; (intent = shadowOf(activity.getApplication()).getNextStartedActivity()) != null; ) {
                    System.out.println("  activity started: " + (intent.getComponent() != null
                            ? intent.getComponent().getClassName() : intent.getAction() + " " + intent.getDataString()));
                }
                // The assignment runs whenever the view differs, so a closed overlay resets the
                // field to null and the next overlay prints again.
                if (Device.overlay() != overlay && (overlay = Device.overlay()) != null) {
                    System.out.println("  overlay shows:" + texts(overlay));
                }
                for (; requests < server.requests.size(); requests++) {
                    System.out.println("  server received: " + server.requests.get(requests));
                }
                if (audio.getStreamVolume(AudioManager.STREAM_MUSIC) != volume) {
                    System.out.println("  music volume: " + (volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)));
                }
            }
            Device.running.values().forEach(service -> service.destroy());
        }
    }

    /**
     * Collects each TextView's text, depth first: a group holding TextViews A and B gives " [A]
     * [B]", and any other view gives "".
     */
    static String texts(View view) {
        if (view instanceof TextView) return " [" + ((TextView) view).getText() + "]";
        String texts = "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts += texts(((ViewGroup) view).getChildAt(i));
        }
        return texts;
    }
}
