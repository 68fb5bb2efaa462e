/*
 * Robolectric tests for business-card recognition and its camera pieces, run through ReactHost
 * against a card engine that rejects the app key. They cover how recognition copies its template
 * files before failing, how camera and QR broadcasts become JavaScript events, and how the preview
 * listener and capture callback behave with no engine and no autofocus. Shared setup gives each
 * test a fresh device and a running Activity.
 */
package com.fennotra.react.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.fennotra.react.android.camcard.CamCardResponse;
import com.fennotra.react.android.camcard.CameraCaptureSessionCallback;
import com.fennotra.react.android.camcard.CameraPreviewImageListener;
import com.fennotra.react.android.camcard.CornerView;
import com.intsig.sdk.ContactInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Business-card recognition, its camera and QR events, and the camera pieces. The CamCard engine is
 * the stand-in in stubs/camcard: it refuses every app key, so recognition never starts.
 */
@RunWith(RobolectricTestRunner.class)
public class CamCardTest {

    private ReactHost host;
    private Activity activity;

    /**
     * Device.setUp() runs first so the Activity and the host are built on the fresh device.
     */
    @Before
    public void setUp() {
        Device.setUp();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The modules get a current Activity, which the camera parts below construct their views
        // from.
        host = new ReactHost().withActivity(activity);
    }

    /**
     * Builds a card with a name, a company, two phones, an email and an address. The event test
     * turns it into the twelve fields it asserts on.
     */
    static ContactInfo card() {
        return new ContactInfo(List.of(
                new ContactInfo.NameItem("JOHN", "paul", "SMITH"),
                new ContactInfo.CompanyItem("ACME OY", "SALES DIRECTOR"),
                new ContactInfo.ContactItem(ContactInfo.TYPE_PHONE, ContactInfo.SUBTYPE_MOBILE, "040 1234567"),
                new ContactInfo.ContactItem(ContactInfo.TYPE_PHONE, 1, "09 123 4567"),
                new ContactInfo.ContactItem(ContactInfo.TYPE_EMAIL, 0, "John.Smith@Acme.FI"),
                new ContactInfo.AddressItem("MAIN STREET 1", "00100", "HELSINKI", "FINLAND")));
    }

    @Test
    public void recognitionStopsAtTheEngineLicenceAfterCopyingTheTemplates() throws Exception {
        // A template an earlier copy left empty is copied again
        File templates = new File(Device.app().getFilesDir(), "camcard");
        // Creates an empty template where the module copies its files, so the test can show that a
        // zero-length file is overwritten, not kept.
        templates.mkdirs();
        new File(templates, "IS_BCRAllTemplete.dat").createNewFile();
        // The argument stands for an encoded image. The engine rejects the key before the image
        // matters.
        ReadableMap result = (ReadableMap) host.call("CamCardModule.bcr(\"aGVsbG8=\")").value;
        assertEquals("Failed to Initialize Business Card Engine.", result.getString("error"));
        assertEquals(0, result.getArray("data").size());
        // Checked after the error, so the templates are shown to be copied before the engine
        // initialization fails.
        assertTrue(new File(Device.app().getFilesDir(), "camcard/IS_BCRAllTemplete.dat").length() > 0);
        assertTrue(new File(Device.app().getFilesDir(), "camcard/IS_BCRTemplete_AddressParse.dat").length() > 0);
    }

    @Test
    public void cameraResultsReachJavaScriptAsEvents() {
        // The SIM country is the region used to format the card's local numbers into international
        // form.
        shadowOf(Device.app().getSystemService(TelephonyManager.class)).setSimCountryIso("fi");
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(Device.app());
        // The card travels as an Intent extra inside CamCardResponse, and the QR payload as a
        // plain string.
        broadcasts.sendBroadcast(new Intent("ModuleCamCard").putExtra("Data", new CamCardResponse(card())));
        broadcasts.sendBroadcast(new Intent("ModuleQRCode").putExtra("Data", "BEGIN:VCARD"));
        // Local broadcasts are delivered on the main looper, so no event exists until it is idled.
        Device.idle();

        // Events are recorded in the order the broadcasts were sent: card first, QR second.
        ReadableArray fields = (ReadableArray) host.events.get(0).data;
        assertEquals("ModuleCamCard", host.events.get(0).name);
        assertEquals(12, fields.size());
        // The given and middle names from the card are merged into one field and capitalized.
        assertEquals("John Paul", fields.getMap(0).getString("fieldValue"));
        // The card's mobile number, "040 1234567", is expected here in international form.
        assertEquals("+358 40 1234567", fields.getMap(5).getString("fieldValue"));
        assertEquals("ModuleQRCode", host.events.get(1).name);
        assertEquals("BEGIN:VCARD", host.events.get(1).data);
    }

    @Test
    public void previewEdgeDetectionFindsNoCardWithoutTheEngine() {
        Image frame = mock(Image.class);
        when(frame.getWidth()).thenReturn(4);
        when(frame.getHeight()).thenReturn(2);
        // The frame is 4 by 2. Luma has a row stride of 4 and pixel stride 1. The two chroma
        // planes use pixel stride 2, the interleaved layout a camera may deliver.
        Image.Plane luma = plane(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, 4, 1);
        Image.Plane u = plane(new byte[]{20, 21, 22, 23}, 4, 2);
        Image.Plane v = plane(new byte[]{30, 31, 32, 33}, 4, 2);
        when(frame.getPlanes()).thenReturn(new Image.Plane[]{luma, u, v});
        ImageReader reader = mock(ImageReader.class);
        when(reader.acquireNextImage()).thenReturn(frame);

        boolean[] detected = {false};
        // Overrides cardDetected only to record whether the listener ever reports a card.
        CameraPreviewImageListener listener = new CameraPreviewImageListener(activity, new Handler(Looper.getMainLooper()), new CornerView(activity)) {
            @Override
            public void cardDetected() {
                detected[0] = true;
            }
        };
        // The listener reads the frame from the mocked reader. Device.idle() then runs whatever it
        // posted to the main-looper handler.
        listener.onImageAvailable(reader);
        Device.idle();

        Canvas canvas = mock(Canvas.class);
        // With no card found there are no corners to draw, so the canvas must not be touched at
        // all.
        listener.onRender(canvas);
        verifyNoInteractions(canvas);
        assertFalse(detected[0]);
    }

    /**
     * Shows that the capture state machine takes exactly one picture when the focus state is
     * absent.
     */
    @Test
    public void cameraWithoutAutofocusTakesOneStillPicture() {
        int[] stills = {0};
        CameraCaptureSessionCallback callback = new CameraCaptureSessionCallback() {
            @Override
            public void onRunPreCaptureSequence() {
            }

            @Override
            public void onCaptureStillPicture() {
                stills[0]++;
            }
        };
        // Puts the callback directly into its waiting-for-focus-lock state, skipping the earlier
        // states.
        callback.setCurrentState(CameraCaptureSessionCallback.CAMERA_STATE_WAITING_LOCK);
        // No AF state in the results: the device has no autofocus
        CaptureResult result = mock(CaptureResult.class);
        // The mock answers null for every key, including the autofocus state. The first result
        // triggers the still picture and moves the callback out of the waiting state.
        callback.onCaptureProgressed(mock(CameraCaptureSession.class), mock(CaptureRequest.class), result);
        callback.onCaptureProgressed(mock(CameraCaptureSession.class), mock(CaptureRequest.class), result);
        // The second identical result finds the state already changed, so the count stays at one.
        assertEquals(1, stills[0]);
    }

    /**
     * Mocks only what a frame reader uses: the plane's bytes and its two strides.
     */
    private static Image.Plane plane(byte[] bytes, int rowStride, int pixelStride) {
        Image.Plane plane = mock(Image.Plane.class);
        when(plane.getBuffer()).thenReturn(ByteBuffer.wrap(bytes));
        when(plane.getRowStride()).thenReturn(rowStride);
        when(plane.getPixelStride()).thenReturn(pixelStride);
        return plane;
    }
}
