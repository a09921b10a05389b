/*
 * Runs ScannerActivity under Robolectric as a command-line tool rather than a check. It registers
 * one back-facing camera and grants the camera permission. For each path in the images property it
 * builds a fresh activity, scales the image to the activity's preview size, turns it into a grey
 * NV21 frame and feeds that frame through the camera's preview callback. It prints the returned
 * barcode extra, or else the status text.
 */
package com.ralrovex.sampledelivery.v2;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start, not a test: mvn -B test -Dtest=ScannerActivityRun -Dimages=a.png,b.jpg shows each
 * image to the screen's rear camera and prints the number it returns, else its status text.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerActivityRun {
  @Test public void run() throws Exception {
    // Orientation 90 sets up the quarter turn between sensor and upright preview that the decoder
    // also tries.
    Camera.CameraInfo info = new Camera.CameraInfo(); info.facing = Camera.CameraInfo.CAMERA_FACING_BACK; info.orientation = 90; ShadowCamera.addCameraInfo(0, info);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    // An unset property splits into one empty entry, and the next line skips it, as it does the
    // empty middle entry in "a.png,,b.jpg".
    for (String image : System.getProperty("images", "").split(",")) {
      if (image.isEmpty()) continue;
      ScannerActivity activity = Robolectric.buildActivity(ScannerActivity.class).setup().get(); ShadowActivity shadow = shadowOf(activity);
      Camera camera = ReflectionHelpers.getField(activity, "camera"); Camera.Size size = camera.getParameters().getPreviewSize();
      BufferedImage scaled = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
      scaled.createGraphics().drawImage(ImageIO.read(new File(image)), 0, 0, size.width, size.height, null);
      // An NV21 frame is the luma plane plus half as many bytes of chroma, e.g. 640x480 gives
      // 307200 + 153600 = 460800 bytes. Chroma 128 is neutral, so only the luma written below
      // carries the picture.
      byte[] frame = new byte[size.width * size.height * 3 / 2]; Arrays.fill(frame, (byte) 128);
      // Integer 0.299/0.587/0.114 luma weights, e.g. pure red 255 gives 299*255/1000 = 76.
      for (int y = 0; y < size.height; y++) for (int x = 0; x < size.width; x++) { int c = scaled.getRGB(x, y); frame[y * size.width + x] = (byte) ((299 * (c >> 16 & 255) + 587 * (c >> 8 & 255) + 114 * (c & 255)) / 1000); }
      // Up to four frames 300 ms apart. Idling the main looper lets results posted to it run. The
      // loop stops once the activity is finishing.
      for (int i = 0; i < 4 && !activity.isFinishing(); i++) { shadowOf(camera).invokePreviewCallback(frame); Thread.sleep(300); shadowOf(Looper.getMainLooper()).idle(); }
      System.out.println(image + ": " + (shadow.getResultCode() == Activity.RESULT_OK ? shadow.getResultIntent().getStringExtra("barcode") : ReflectionHelpers.<TextView>getField(activity, "status").getText()));
    }
  }
}
