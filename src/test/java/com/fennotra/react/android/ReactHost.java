/*
 * Stands in for the React Native bridge in tests. The constructor builds a ReactApplicationContext
 * on a mocked CatalystInstance whose event emitter appends to events. It then creates the modules
 * of every CustomReactPackage in the app's own package list and indexes them by getName. call
 * parses a line of the form Module.method(JSON arguments) and finds a public @ReactMethod with
 * that name and argument count. It converts each argument to its parameter type, adds a Result as
 * the Promise when the last parameter is one, and invokes the method. It then waits up to
 * patienceMillis for a promise, or idles the device for a void method, and returns the Result
 * whether or not it settled.
 */
package com.fennotra.react.android;

import static org.mockito.Mockito.RETURNS_MOCKS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import android.app.Activity;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * React Native's part, which cannot run here (no JNI, no JS engine): a ReactApplicationContext on
 * the app, the modules of the CustomReactPackage that MainApplication's host lists, created as
 * React Native creates them, @ReactMethod calls by module and method name with JSON arguments
 * (the host supplies the Promise), and the events the modules emit.
 */
public final class ReactHost {

    /**
     * Group 1 is the module, group 2 the method, and group 3 everything between the "(" right
     * after the method and the last ")". A trailing semicolon and spaces are accepted. For
     * CallModule.setOfficeHourSettings(["1","2"], "08:00", "17:00"), group 3 is ["1","2"],
     * "08:00", "17:00".
     */
    private static final Pattern CALL = Pattern.compile("\\s*(\\w+)\\.(\\w+)\\((.*)\\)\\s*;?\\s*");

    /** One event a module emitted to JavaScript. */
    public static final class Event {
        /**
         * The event name as emitted to JavaScript.
         */
        public final String name;
        /**
         * The payload exactly as the module passed it.
         */
        public final Object data;

        Event(String name, Object data) {
            this.name = name;
            this.data = data;
        }

        @Override
        public String toString() {
            return "event " + name + " " + data;
        }
    }

    /** What a call settled with: resolved, rejected, or nothing yet (a void method or pending). */
    public static final class Result implements Promise {
        /**
         * The fields are volatile because modules may settle from a background task while call
         * polls settled() on the test thread.
         */
        public volatile boolean resolved;
        public volatile boolean rejected;
        public volatile Object value;
        public volatile String code;
        public volatile String message;

        public boolean settled() {
            return resolved || rejected;
        }

        /**
         * value is written before resolved, so a reader that sees resolved true also sees the
         * value.
         */
        @Override public void resolve(Object v) { value = v; resolved = true; }
        /**
         * Every reject overload ends in fail. A Throwable given alone becomes its toString. When a
         * message is also given, the message wins, and the user map is dropped.
         */
        @Override public void reject(String c, String m) { fail(c, m); }
        @Override public void reject(String c, Throwable t) { fail(c, String.valueOf(t)); }
        @Override public void reject(String c, String m, Throwable t) { fail(c, m); }
        @Override public void reject(Throwable t) { fail(null, String.valueOf(t)); }
        @Override public void reject(Throwable t, WritableMap u) { fail(null, String.valueOf(t)); }
        @Override public void reject(String c, WritableMap u) { fail(c, null); }
        @Override public void reject(String c, Throwable t, WritableMap u) { fail(c, String.valueOf(t)); }
        @Override public void reject(String c, String m, WritableMap u) { fail(c, m); }
        @Override public void reject(String c, String m, Throwable t, WritableMap u) { fail(c, m); }
        @Override public void reject(String m) { fail(null, m); }

        /**
         * code and message are set before rejected, with the same ordering as resolve.
         */
        private void fail(String c, String m) {
            code = c;
            message = m;
            rejected = true;
        }

        @Override
        public String toString() {
            return resolved ? "resolve " + value : rejected ? "reject " + code + " " + message : "no answer";
        }
    }

    /**
     * The context the modules were created with. Tests also pass activity results and lifecycle
     * calls to it.
     */
    public final ReactApplicationContext context;
    /**
     * Keeps package order. A later module with a name already present replaces the earlier one.
     */
    public final Map<String, NativeModule> modules = new LinkedHashMap<>();
    /**
     * Copy-on-write lets the emitter add from any thread while tests iterate or take subLists.
     */
    public final List<Event> events = new CopyOnWriteArrayList<>();
    /** How long a call's promise is waited for before the call returns unsettled. */
    public long patienceMillis = 10_000;

    /** Builds the context on the app Robolectric created from the manifest, with its modules. */
    public ReactHost() {
        context = new ReactApplicationContext(Device.app());
        CatalystInstance catalyst = mock(CatalystInstance.class);
        // RETURNS_MOCKS answers every queue-configuration call with a mock or an empty value
        // instead of null.
        when(catalyst.getReactQueueConfiguration()).thenReturn(mock(ReactQueueConfiguration.class, RETURNS_MOCKS));
        // The lambda implements emit(name, data), so every module's emit lands in events in
        // emission order.
        when(catalyst.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class))
                .thenReturn((DeviceEventManagerModule.RCTDeviceEventEmitter) (name, data) -> events.add(new Event(name, data)));
        // Ties the context to the mock catalyst, so the getJSModule lookup above is what modules
        // reach.
        context.initializeWithInstance(catalyst);

        // Casts the app to ReactApplication and reads its packages, so the modules are exactly
        // those the app registers. Packages of other types are skipped.
        List<ReactPackage> packages = ((ReactApplication) Device.app()).getReactNativeHost().getReactInstanceManager().getPackages();
        for (ReactPackage reactPackage : packages) {
            if (reactPackage instanceof CustomReactPackage) {
                for (NativeModule module : reactPackage.createNativeModules(context)) {
                    modules.put(module.getName(), module);
                }
            }
        }
    }

    /** Makes the activity the current one, as React Native does when it resumes. */
    public ReactHost withActivity(Activity activity) {
        // onHostResume makes this activity current and notifies the lifecycle listeners the
        // modules registered.
        context.onHostResume(activity);
        return this;
    }

    /** Runs one line such as {@code CallModule.setOfficeHourSettings(["1","2"], "08:00", "17:00")}. */
    public Result call(String line) {
        // matches() requires the whole line to fit the pattern. Extra text before or after the
        // call is refused.
        Matcher matcher = CALL.matcher(line);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("not a call: " + line);
        }
        // Wrapping group 3 in brackets turns the list into one JSON array: ["1","2"], "08:00"
        // becomes [["1","2"],"08:00"], and empty parentheses give [].
        JsonArray arguments = new Gson().fromJson("[" + matcher.group(3) + "]", JsonArray.class);
        return call(matcher.group(1), matcher.group(2), arguments);
    }

    public Result call(String moduleName, String methodName, JsonArray arguments) {
        NativeModule module = modules.get(moduleName);
        if (module == null) {
            throw new IllegalArgumentException("no module " + moduleName);
        }
        // getMethods lists public methods, inherited ones included. The first with a matching
        // name, annotation and arity wins.
        for (Method method : module.getClass().getMethods()) {
            if (!method.getName().equals(methodName) || method.getAnnotation(ReactMethod.class) == null) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            // A trailing Promise is not counted against the JSON arguments, so method(a, b,
            // promise) takes two.
            boolean promised = types.length > 0 && types[types.length - 1] == Promise.class;
            if (types.length - (promised ? 1 : 0) != arguments.size()) {
                continue;
            }
            Result result = new Result();
            Object[] values = new Object[types.length];
            for (int i = 0; i < arguments.size(); i++) {
                values[i] = convert(arguments.get(i), types[i]);
            }
            if (promised) {
                // The promise slot gets the Result, so whatever the module resolves or rejects
                // becomes visible to the test.
                values[types.length - 1] = result;
            }
            try {
                method.invoke(module, values);
            } catch (ReflectiveOperationException e) {
                // Unwraps InvocationTargetException, so the test sees the module's own exception
                // as the cause.
                throw new IllegalStateException(moduleName + "." + methodName + " threw", e.getCause() != null ? e.getCause() : e);
            }
            if (promised) {
                // Some methods answer from a background task, some only after an activity result
                Device.await(result::settled, patienceMillis);
            } else {
                // A void method's Result never settles, so the only wait is letting the device run
                // its queued work.
                Device.idle();
            }
            return result;
        }
        // Reached when no public @ReactMethod matched both the name and the argument count.
        throw new IllegalArgumentException("no @ReactMethod " + moduleName + "." + methodName + " taking " + arguments.size() + " arguments");
    }

    private static Object convert(JsonElement json, Class<?> type) {
        // Parsing to Object first detects JSON null, which is returned as null for any type.
        // Arrays become List and objects become Map.
        Object plain = new Gson().fromJson(json, Object.class);
        if (plain == null) {
            return null;
        }
        if (type == boolean.class || type == Boolean.class) {
            return json.getAsBoolean();
        }
        if (type == int.class || type == Integer.class) {
            return json.getAsInt();
        }
        if (type == double.class || type == Double.class) {
            return json.getAsDouble();
        }
        if (type == String.class) {
            // getAsString also accepts a JSON number, so 60 is passed as "60".
            return json.getAsString();
        }
        if (type == ReadableArray.class) {
            // Gson has turned the array into a List whose numbers are Doubles, so [1,"a"] arrives
            // as [1.0,"a"].
            return JavaOnlyArray.from(new ArrayList<>((List<?>) plain));
        }
        if (type == ReadableMap.class) {
            return JavaOnlyMap.from((Map<String, Object>) plain);
        }
        // Any other type, such as long or a callback, is refused before the method is invoked.
        throw new IllegalArgumentException("cannot pass JSON as " + type);
    }
}
