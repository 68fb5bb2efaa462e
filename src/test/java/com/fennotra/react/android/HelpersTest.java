/*
 * Tests helpers that callers use outside any module call, each on a phone reset by Device.setUp.
 * The asynchronous helpers report through a callback into an AtomicReference. The test polls that
 * reference with Device.waitFor, which idles the main looper and fails after ten seconds.
 */
package com.fennotra.react.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.provider.ContactsContract;
import android.view.View;

import com.fennotra.react.android.async.GetWhatsAppContactPhone;
import com.fennotra.react.android.camcard.AutoFitTextureView;
import com.fennotra.react.android.cloud.CallClient;
import com.fennotra.react.android.cloud.CallerIdTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The public helpers callers use directly.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Before
    public void setUp() {
        Device.setUp();
    }

    @Test
    public void callerIdTaskLooksUpTheCrmRecordsForANumber() {
        // Runs the login module's create call first, with CrmModeTest's user, so the caller-id
        // task has that login to work from.
        new ReactHost().call("LoginModule.create(\"a@b.c\", \"A\", \"u-1\", \"B\", \"demo-pass\", \"p\", \"" + CrmModeTest.USER + "\")");
        AtomicReference<List<CallClient.CallerIdResponse>> found = new AtomicReference<>();
        new CallerIdTask(Device.app(), "+358 50 1112233") {
            @Override
            public void callerIdResultsCompleted(List<CallClient.CallerIdResponse> callers) {
                found.set(callers);
            }
        }.execute();
        // A callback that delivered null would leave this waiting until the timeout.
        Device.waitFor("caller id", () -> found.get() != null);
        assertEquals(2, found.get().size());
        assertEquals("Koski Trading", found.get().get(0).getCompany());
    }

    @Test
    public void whatsAppPhoneIsFoundByContactName() {
        // This phone row becomes its own contact, since DeviceProvider gives a row without a
        // contact id its own id as contact id.
        long id = Device.addContact("Sara Holm", "+358407654321");
        // Adds a second phone row to the same contact, spaced and tagged with an account type. The
        // assertion expects this row's number, not the compact one above.
        Device.addContactData(id, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                ContactsContract.Data.DISPLAY_NAME, "Sara Holm", ContactsContract.CommonDataKinds.Phone.NUMBER, "+358 40 765 4321",
                ContactsContract.RawContacts.ACCOUNT_TYPE_AND_DATA_SET, "com.whatsapp");
        AtomicReference<String> phone = new AtomicReference<>();
        new GetWhatsAppContactPhone(Device.app(), "Sara Holm") {
            @Override
            public void onReceive(String found) {
                phone.set(found);
            }
        }.execute();
        Device.waitFor("phone", () -> phone.get() != null);
        assertEquals("+358 40 765 4321", phone.get());
    }

    @Test
    public void appCountsAsInFrontOnlyForItsOwnForegroundProcess() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(Device.app().getPackageName(), 1, null);
        // Cached importance does not count as in front; only the importance changes before the
        // second check.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(Device.app().getSystemService(ActivityManager.class)).setProcesses(List.of(process));
        assertFalse(ApplicationStatus.isAppOnForeground(Device.app()));
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        assertTrue(ApplicationStatus.isAppOnForeground(Device.app()));
    }

    @Test
    public void previewKeepsItsAspectRatioInsideTheSpaceGiven() {
        AutoFitTextureView view = new AutoFitTextureView(Device.app());
        view.setAspectRatio(4, 3);
        // Worked numbers: a 4:3 ratio at the full width of 1080 needs a height of 1080 × 3 / 4 =
        // 810, which fits inside 1920.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        assertEquals(1080, view.getMeasuredWidth());
        assertEquals(810, view.getMeasuredHeight());
    }
}
