package com.fennotra.react.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.fennotra.react.android.standalone.StandaloneCallObserver;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * The phone's part under Robolectric: its call log and contacts (DeviceProvider), granted
 * permissions, a dialer and an ANDROID_ID, the phone-state broadcasts of a call, running the
 * services the app starts and stops, the work that is due on a connected phone, and waiting for
 * background work.
 */
public final class Device {

    private static final Map<Class<?>, ServiceController<? extends Service>> SERVICES = new HashMap<>();
    /** The enqueued work already told that the phone is online. */
    private static final Set<UUID> ONLINE = new HashSet<>();

    private Device() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Installs the call-log and contacts providers and grants the app's call permissions. */
    public static void setUp() {
        // The app's static state outlives a test (services' running flags): end the last test's services
        for (ServiceController<? extends Service> controller : SERVICES.values()) {
            controller.destroy();
        }
        SERVICES.clear();
        ONLINE.clear();
        // and the call-log ids the standalone observer handed on, which a new process starts without
        try {
            java.lang.reflect.Field integrated = StandaloneCallObserver.class.getDeclaredField("INTEGRATED");
            integrated.setAccessible(true);
            ((Set<?>) integrated.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Robolectric.setupContentProvider(DeviceProvider.class, CallLog.AUTHORITY);
        Robolectric.setupContentProvider(DeviceProvider.class, ContactsContract.AUTHORITY);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS);
        ComponentName dialer = new ComponentName("com.android.dialer", "com.android.dialer.Dial");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(dialer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_CALL);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("tel");
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(dialer, filter);
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c9a1e7b2d4c60");
    }

    /**
     * A call as the phone makes it: an incoming call rings with its number, an answered or outgoing
     * one goes off-hook, every call ends idle, and then its call-log row is written. Each step runs
     * what the app set going. Answers the row's id.
     */
    public static long call(String number, int type, int seconds, String account) {
        if (type != CallLog.Calls.OUTGOING_TYPE) {
            phoneState(TelephonyManager.EXTRA_STATE_RINGING, number);
        }
        if (type == CallLog.Calls.INCOMING_TYPE || type == CallLog.Calls.OUTGOING_TYPE) {
            phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        }
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        long id = addCall(number, type, seconds, System.currentTimeMillis(), account);
        settle();
        return id;
    }

    /** Sends the phone-state broadcast of a call's state, then runs what it set going. */
    public static void phoneState(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).setPackage(app().getPackageName());
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        app().sendBroadcast(intent);
        settle();
    }

    /**
     * Runs what the app set going until all is quiet: its loopers, background tasks, the services
     * it started or stopped and the work that is due.
     */
    public static void settle() {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        await(() -> {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            return runStartedServices() + runDueWork() == 0 && tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty()
                    && shadowOf(Looper.getMainLooper()).isIdle();
        }, 10_000);
    }

    /**
     * The phone is online: every enqueued work's network constraint is met, so it runs when its
     * delay allows. Answers how many were newly told.
     */
    public static int runDueWork() {
        int told = 0;
        try {
            for (WorkInfo work : WorkManager.getInstance(app()).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()) {
                if (ONLINE.add(work.getId())) {
                    WorkManagerTestInitHelper.getTestDriver(app()).setAllConstraintsMet(work.getId());
                    told++;
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return told;
    }

    /** Adds a call-log row, as the phone does when a call ends; answers its id. */
    public static long addCall(String number, int type, int duration, long date, String account) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.TYPE, type);
        values.put(CallLog.Calls.DURATION, duration);
        values.put(CallLog.Calls.DATE, date);
        values.put(CallLog.Calls.PHONE_ACCOUNT_ID, account);
        return Long.parseLong(app().getContentResolver().insert(CallLog.Calls.CONTENT_URI, values).getLastPathSegment());
    }

    /** Adds a contact with a name and a phone number; answers its contact id. */
    public static long addContact(String name, String phone) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.Data.DISPLAY_NAME, name);
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone);
        values.put(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER, phone.replaceAll("[^+\\d]", ""));
        return Long.parseLong(app().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values).getLastPathSegment());
    }

    /** Adds a data row (name, e-mail, organisation, ...) to a contact. */
    public static void addContactData(long contactId, String mimeType, String... columnsAndValues) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.CONTACT_ID, contactId);
        values.put(ContactsContract.Data.MIMETYPE, mimeType);
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put(columnsAndValues[i], columnsAndValues[i + 1]);
        }
        app().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }

    /**
     * Runs the services the app started, as Android would: a service already running gets the new
     * start command, a stopped one is destroyed. Answers how many start and stop commands ran.
     */
    public static int runStartedServices() {
        int started = 0;
        for (Intent intent; (intent = shadowOf(app()).getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> controller = intent.getComponent() == null ? null : SERVICES.remove(type(intent));
            if (controller != null) {
                controller.destroy();
                started++;
            }
        }
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            // Only the app's own services; libraries' (Firebase, AppsFlyer) are not the app's work
            if (intent.getComponent() == null || !intent.getComponent().getClassName().startsWith("com.fennotra")) {
                continue;
            }
            started++;
            Class<? extends Service> type = type(intent);
            ServiceController<? extends Service> controller = SERVICES.get(type);
            if (controller == null) {
                controller = Robolectric.buildService(type, intent).create();
                SERVICES.put(type, controller);
            }
            controller.withIntent(intent).startCommand(0, started);
            idle();
        }
        return started;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> type(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The instance of a service runStartedServices created, or null. */
    public static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = SERVICES.get(type);
        return controller == null ? null : type.cast(controller.get());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        if (!await(condition, 10_000)) {
            throw new AssertionError("timed out waiting for " + what);
        }
    }

    /** Idles the main looper until the condition holds or the time is up; answers whether it held. */
    public static boolean await(BooleanSupplier condition, long millis) {
        long deadline = System.currentTimeMillis() + millis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Runs the unique work the app enqueued, as its constraints and delays came due; answers it. */
    public static WorkInfo runWork(String uniqueName) {
        WorkManager workManager = WorkManager.getInstance(Device.app());
        Device.waitFor(uniqueName, () -> pending(workManager, uniqueName) != null);
        WorkInfo work = pending(workManager, uniqueName);
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(Device.app());
        driver.setAllConstraintsMet(work.getId());
        if (work.getPeriodicityInfo() != null) {
            driver.setInitialDelayMet(work.getId());
            driver.setPeriodDelayMet(work.getId());
        }
        return work;
    }

    /** The enqueued run of the unique work (the observer cancels earlier background runs). */
    private static WorkInfo pending(WorkManager workManager, String uniqueName) {
        try {
            return workManager.getWorkInfosForUniqueWork(uniqueName).get().stream()
                    .filter(info -> info.getState() == WorkInfo.State.ENQUEUED).findFirst().orElse(null);
        } catch (Exception e) {
            return null;
        }
    }
}
