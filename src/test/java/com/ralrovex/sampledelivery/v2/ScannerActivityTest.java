/*
 * Robolectric tests of ScannerActivity and BarcodeDecoder, each starting with one back-facing
 * camera at id 0 and the camera permission granted. The activity's private camera, status, light,
 * preview, decoder and decoding fields are reached by reflection. Synthetic NV21 Code 128 frames
 * go in through the shadow camera's preview callback. send waits on the decoding flag until the
 * decoder thread is done, and read adds a 260 ms wait before it and a main-looper idle after it,
 * so posted results are applied before anything is asserted.
 */
package com.ralrovex.sampledelivery.v2;

import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest {
  /**
   * Dimensions of every synthetic frame and of the planes given to decode.
   */
  private static final int W = 640, H = 480;
  /**
   * CONFIRMING is the status the tests expect after a first, not yet confirmed, read.
   */
  private static final String A = "SF1234567890", B = "YT9876543210", CONFIRMING = "正在确认单号，请保持对准…";
  private ActivityController<ScannerActivity> controller; private ScannerActivity activity;

  /**
   * Clears cameras registered earlier so each test sees only the camera it adds.
   */
  @Before public void setUp() { ShadowCamera.clearCameraInfo(); addCamera(Camera.CameraInfo.CAMERA_FACING_BACK); shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA); }

  @Test public void scanConfirmsTheSameNumberReadTwice() throws Exception {
    new BarcodeDecoder().decode(frame(A, false), W, H); // warm, so the next frame comes well within 250 ms of the first
    // The sequence A, A back-to-back, B, B expects the immediate second A not to confirm, then B
    // read twice to finish with B.
    start(); read(A); assertEquals(CONFIRMING, status());
    send(A); idle(0); assertFalse(activity.isFinishing());
    read(B); assertFalse(activity.isFinishing()); read(B); assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode()); assertEquals(B, shadowOf(activity).getResultIntent().getStringExtra("barcode"));
  }

  @Test public void previewSizeIsTheLargestWithin1280x960() {
    // The parameters are set on a camera opened before the activity's, and the test relies on the
    // activity's camera seeing them. 1920x1080 exceeds 1280 wide, while 1280x720 fits and beats
    // 640x480, so 1280x720 is expected.
    Camera c = Camera.open(0); c.getParameters().set("preview-size", "1920x1080"); c.getParameters().set("preview-size-values", "1920x1080,1280x720,640x480"); c.release();
    start(); assertEquals("1280x720", camera().getParameters().get("preview-size"));
  }

  @Test public void decodeReadsCode128AsGivenAndTurned() throws Exception {
    BarcodeDecoder decoder = new BarcodeDecoder();
    // An all-zero plane holds no code either way, so it gives "".
    assertEquals(A, decoder.decode(frame(A, false), W, H)); assertEquals(A, decoder.decode(frame(A, true), W, H)); assertEquals("", decoder.decode(new byte[W * H], W, H));
  }

  @Test public void torchNeedsTheModeAndSwitchesTorchOff() {
    // With no torch flash mode, the light button is disabled.
    start(); assertFalse(light().isEnabled()); controller.pause().stop().destroy();
    Camera c = Camera.open(0); shadowOf(c.getParameters()).setSupportedFlashModes("off", "torch"); c.release();
    start(); assertTrue(light().isEnabled());
    light().performClick(); assertEquals("torch", camera().getParameters().getFlashMode());
    light().performClick(); assertEquals("off", camera().getParameters().getFlashMode());
    // With the torch on, pause and resume are expected to reset it, so the next click turns it on
    // rather than off.
    light().performClick(); controller.pause().resume(); light().performClick(); assertEquals("torch", camera().getParameters().getFlashMode());
  }

  @Test public void cancelFinishesWithoutResult() {
    // The cancel button is the second child of the light button's parent.
    start(); ((ViewGroup) light().getParent()).getChildAt(1).performClick();
    assertTrue(activity.isFinishing()); assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode()); assertNull(shadowOf(activity).getResultIntent());
  }

  @Test public void focusOnTapAndEvery1800msAfter600() {
    start(); ShadowCamera c = shadowOf(camera()); assertFalse(c.hasRequestedAutoFocus());
    // A tap on the preview requests focus at once, and the callback completes it.
    ReflectionHelpers.<View>getField(activity, "preview").performClick(); assertTrue(c.hasRequestedAutoFocus()); c.invokeAutoFocusCallback(true, camera());
    idle(600); assertTrue(c.hasRequestedAutoFocus()); c.invokeAutoFocusCallback(true, camera());
    // After the 600 ms request, nothing is asked at 1700 ms, and the next request comes at 1800
    // ms.
    idle(1700); assertFalse(c.hasRequestedAutoFocus()); idle(100); assertTrue(c.hasRequestedAutoFocus());
  }

  @Test public void permissionIsAskedAndItsResultDecides() {
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(CAMERA);
    start(); assertEquals(CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]); assertNull(camera());
    // Request code 1 with -1 (denied) is expected to show the refusal status.
    activity.onRequestPermissionsResult(1, new String[]{CAMERA}, new int[]{-1}); assertTrue(status().startsWith("未允许相机"));
    // Clearing the status first proves that an empty result, as from a cancelled request, sets it
    // again.
    ReflectionHelpers.<TextView>getField(activity, "status").setText(""); activity.onRequestPermissionsResult(1, new String[0], new int[0]); assertTrue(status().startsWith("未允许相机"));
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA); activity.onRequestPermissionsResult(1, new String[]{CAMERA}, new int[]{0}); assertNotNull(camera());
  }

  @Test public void noRearCameraShowsFailure() {
    // Only a front camera exists, so no rear camera can be opened.
    ShadowCamera.clearCameraInfo(); addCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    start(); assertTrue(status().startsWith("无法打开后置相机")); assertNull(camera());
  }

  @Test public void pauseDropsPendingAndInFlightReads() throws Exception {
    start(); assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // The second A frame is decoded but the looper is not idled, so its result is still pending at
    // pause.
    read(A); Thread.sleep(260); send(A); Camera first = camera();
    new Instrumentation().callActivityOnPause(activity); assertTrue(shadowOf(first).isReleased()); assertNull(camera());
    new Instrumentation().callActivityOnResume(activity); idle(0); assertNotNull(camera());
    // Had the pending result survived pause, this read would confirm A. The test expects a fresh
    // CONFIRMING instead.
    read(A); assertFalse(activity.isFinishing()); assertEquals(CONFIRMING, status());
    // Destroy is expected to shut down the decoder executor.
    controller.pause().stop().destroy(); assertTrue(ReflectionHelpers.<ExecutorService>getField(activity, "decoder").isShutdown());
  }

  private static void addCamera(int facing) { Camera.CameraInfo info = new Camera.CameraInfo(); info.facing = facing; info.orientation = 90; ShadowCamera.addCameraInfo(0, info); }
  private void start() { controller = Robolectric.buildActivity(ScannerActivity.class).setup(); activity = controller.get(); }
  private Camera camera() { return ReflectionHelpers.getField(activity, "camera"); }
  private String status() { return ReflectionHelpers.<TextView>getField(activity, "status").getText().toString(); }
  private View light() { return ReflectionHelpers.getField(activity, "light"); }
  /**
   * Advances the main looper clock by ms and runs the tasks that come due.
   */
  private static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }
  /** Hands the camera a frame and waits until the decoder has posted its result. */
  private void send(String number) throws Exception {
    shadowOf(camera()).invokePreviewCallback(frame(number, false));
    while (ReflectionHelpers.<AtomicBoolean>getField(activity, "decoding").get()) Thread.sleep(5);
  }
  /**
   * The 260 ms wait keeps each read beyond the 250 ms gap noted in the first test.
   */
  private void read(String number) throws Exception { Thread.sleep(260); send(number); idle(0); }
  /** An NV21 frame showing the number as Code 128; turned, its bars lie along the rows. */
  private static byte[] frame(String number, boolean turned) throws Exception {
    // A 400x120 matrix on an all-white frame, chroma included.
    BitMatrix m = new Code128Writer().encode(number, BarcodeFormat.CODE_128, 400, 120); byte[] f = new byte[W * H * 3 / 2]; Arrays.fill(f, (byte) 255);
    // As given, the bars sit in rows 180 to 299 and columns 120 to 519. Turned, matrix column x
    // becomes row 40 + x and row y becomes column 260 + y, filling rows 40 to 439.
    for (int y = 0; y < m.getHeight(); y++) for (int x = 0; x < m.getWidth(); x++) if (m.get(x, y)) f[turned ? (40 + x) * W + 260 + y : (180 + y) * W + 120 + x] = 0;
    return f;
  }
}
