package com.fennotra.react.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.telephony.TelephonyManager;

import com.appsflyer.AppsFlyerLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Runs the app's native modules as React Native would, from a file of calls, one a line:
 *
 *   mvn -B test -Dtest=ReactHostExample -Dcalls=calls.txt -Dbackend=http://127.0.0.1:8080/
 *
 * Lines such as {@code CallModule.getOfficeHourSettings()} call a module's method with JSON
 * arguments; {@code #} starts a comment. Two lines stand for the phone instead of JavaScript:
 * {@code device.call("+358401234567", 2, 30, "sim1")} makes a call (number, call-log type, seconds,
 * SIM account): its phone-state broadcasts, then its call-log row; and
 * {@code device.contact("Mikko Laine", "+358401234567")} adds a contact. The phone has a dialer
 * and is online. Each call's resolve or reject is printed, then the events the modules emitted.
 */
@RunWith(RobolectricTestRunner.class)
public class ReactHostExample {

    @Test
    public void runCalls() throws Exception {
        Device.setUp();
        shadowOf(Device.app().getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
        // What the JavaScript side's AppsFlyer plugin does at start (an attribution service, no licence)
        AppsFlyerLib.getInstance().init("example-dev-key", null, Device.app());
        AppsFlyerLib.getInstance().setAppInviteOneLink("EXMP");
        AppsFlyerLib.getInstance().start(Device.app());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReactHost host = new ReactHost().withActivity(activity);
        String file = System.getProperty("calls");
        List<String> lines = file == null
                ? List.of("LanguageModule.getDefaultLanguage()", "CallModule.getOfficeHourSettings()")
                : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
        for (String line : lines) {
            if (line.isBlank() || line.trim().startsWith("#")) {
                continue;
            }
            int printed = host.events.size();
            System.out.println("> " + line.trim());
            System.out.println("  " + run(host, line.trim()));
            Device.settle();
            for (ReactHost.Event event : host.events.subList(printed, host.events.size())) {
                System.out.println("  " + event);
            }
        }
    }

    private static Object run(ReactHost host, String line) {
        com.google.gson.JsonArray a;
        if (line.startsWith("device.call(")) {
            a = new com.google.gson.Gson().fromJson("[" + line.substring(12, line.length() - 1) + "]", com.google.gson.JsonArray.class);
            return "call-log row " + Device.call(a.get(0).getAsString(), a.get(1).getAsInt(), a.get(2).getAsInt(), a.get(3).getAsString());
        }
        if (line.startsWith("device.contact(")) {
            a = new com.google.gson.Gson().fromJson("[" + line.substring(15, line.length() - 1) + "]", com.google.gson.JsonArray.class);
            return "contact " + Device.addContact(a.get(0).getAsString(), a.get(1).getAsString());
        }
        return host.call(line);
    }
}
