/*
 * Shows a rear-camera preview, decodes sampled preview frames on a background thread and returns a
 * barcode to the caller once two reads in a row match. The lifecycle callbacks, surface callbacks
 * and permission result all call openCamera, whose guard lets only the call that finds everything
 * ready actually open the camera; closeCamera undoes that. A generation counter, bumped on every
 * open and close, lets the UI thread drop decode results from an earlier camera session. The
 * decoding flag keeps at most one decode in flight.
 */
package com.ralrovex.sampledelivery.v2;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class ScannerActivity extends Activity implements SurfaceHolder.Callback {
  private final ExecutorService decoder = Executors.newSingleThreadExecutor();
  private final BarcodeDecoder barcodeDecoder = new BarcodeDecoder();
  /**
   * Set by compareAndSet in the preview callback and cleared in the decode task's finally block,
   * so frames resume even if decode throws.
   */
  private final AtomicBoolean decoding = new AtomicBoolean(false);
  private final Handler handler = new Handler();
  private SurfaceView preview;
  private TextView status; private Button light; private Camera camera;
  private boolean active = false, torch = false;
  /**
   * generation is captured per session; lastFrame throttles sampling; lastNumber holds the first
   * of two matching reads.
   */
  private int generation = 0; private long lastFrame = 0; private String lastNumber = "";

  @Override public void onCreate(Bundle b) {
    super.onCreate(b); getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.VERTICAL); r.setFitsSystemWindows(true); r.setBackgroundColor(0xFF182136);
    status = new TextView(this); status.setText("扫一扫快递条形码\n将单号条码放在画面中间，对焦后自动识别"); status.setTextColor(Color.WHITE); status.setTextSize(18); status.setGravity(Gravity.CENTER); status.setPadding(20, 24, 20, 24); r.addView(status);
    preview = new SurfaceView(this); preview.getHolder().addCallback(this); r.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    // A tap requests a one-shot autofocus; any RuntimeException is swallowed so scanning
    // continues.
    preview.setOnClickListener(v -> { if (camera != null) try { camera.autoFocus((ok, cam) -> {}); } catch (RuntimeException ignored) {} });
    LinearLayout actions = new LinearLayout(this);
    light = new Button(this); light.setText("补光灯"); light.setEnabled(false); actions.addView(light, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    // If changing the flash mode throws, torch is reset to false.
    light.setOnClickListener(v -> { if (camera == null) return; try { Camera.Parameters p = camera.getParameters(); torch = !torch; p.setFlashMode(torch ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF); camera.setParameters(p); } catch (RuntimeException e) { torch = false; } });
    Button cancel = new Button(this); cancel.setText("取消 / 手动输入"); cancel.setOnClickListener(v -> finish()); actions.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)); r.addView(actions);
    // When the request completes, onRequestPermissionsResult opens the camera if permission was
    // granted.
    setContentView(r); if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
  }
  @Override protected void onResume() { super.onResume(); active = true; openCamera(); }
  /**
   * active is cleared before closing so result runnables still queued on the UI thread do nothing.
   */
  @Override protected void onPause() { active = false; closeCamera(); super.onPause(); }
  @Override protected void onDestroy() { decoder.shutdownNow(); super.onDestroy(); }
  /**
   * The surface can become valid after onResume, so this second path exists; the guard in
   * openCamera makes whichever call comes second a no-op.
   */
  @Override public void surfaceCreated(SurfaceHolder h) { openCamera(); }
  @Override public void surfaceChanged(SurfaceHolder h, int f, int w, int hh) {}
  @Override public void surfaceDestroyed(SurfaceHolder h) { closeCamera(); }
  /**
   * An empty grant array, as from a cancelled request, is treated as a denial.
   */
  @Override public void onRequestPermissionsResult(int c, String[] p, int[] g) { super.onRequestPermissionsResult(c, p, g); if (g.length > 0 && g[0] == PackageManager.PERMISSION_GRANTED) openCamera(); else status.setText("未允许相机\n可返回表单手动输入单号，或从相册识别"); }

  private void openCamera() {
    if (!active || camera != null || !preview.getHolder().getSurface().isValid() || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
    try {
      Camera.CameraInfo info = new Camera.CameraInfo(); int id = -1;
      // The first back-facing camera wins; if none is found the exception below closes the camera
      // and shows the error text.
      for (int i = 0; i < Camera.getNumberOfCameras(); i++) { Camera.getCameraInfo(i, info); if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) { id = i; break; } }
      if (id < 0) throw new RuntimeException("No rear camera");
      camera = Camera.open(id); Camera.getCameraInfo(id, info); camera.setDisplayOrientation(info.orientation);
      // Example: a 1920x1080 default is wider than 1280, so the first in-bounds size replaces it;
      // then 1280x720 beats 640x480 on area.
      Camera.Parameters p = camera.getParameters(); Camera.Size bestPreview = p.getPreviewSize();
      // Largest supported preview size within 1280x960
      for (Camera.Size s : p.getSupportedPreviewSizes()) if (s.width <= 1280 && s.height <= 960 && (bestPreview.width > 1280 || s.width * s.height > bestPreview.width * bestPreview.height)) bestPreview = s; p.setPreviewSize(bestPreview.width, bestPreview.height);
      // In NV21 the first width*height bytes are the Y plane, which is why the callback copies
      // exactly that many.
      p.setPreviewFormat(ImageFormat.NV21);
      List<String> focusModes = p.getSupportedFocusModes(); boolean continuous = focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
      // Without continuous focus the focus runnable polls instead. The torch button is enabled
      // only if torch mode is supported.
      if (continuous) p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE); List<String> flash = p.getSupportedFlashModes(); light.setEnabled(flash != null && flash.contains(Camera.Parameters.FLASH_MODE_TORCH));
      camera.setParameters(p); camera.setPreviewDisplay(preview.getHolder()); int width = bestPreview.width, height = bestPreview.height; final int currentGeneration = ++generation;
      camera.setPreviewCallback((data, cam) -> {
        // At most one frame every 250 ms; only the luminance plane is decoded
        if (!active || data == null || System.currentTimeMillis() - lastFrame < 250 || !decoding.compareAndSet(false, true)) return; lastFrame = System.currentTimeMillis(); final byte[] copy = Arrays.copyOf(data, width * height);
        // A number is accepted only after two identical reads in a row
        decoder.execute(() -> { try { final String value = barcodeDecoder.decode(copy, width, height); runOnUiThread(() -> { if (!active || currentGeneration != generation || value.isEmpty()) return; if (value.equals(lastNumber)) { setResult(Activity.RESULT_OK, new Intent().putExtra("barcode", value)); finish(); } else { lastNumber = value; status.setText("正在确认单号，请保持对准…"); } }); } finally { decoding.set(false); } });
      });
      // The first autofocus runs after 600 ms, then focus reschedules itself every 1800 ms.
      camera.startPreview(); if (!continuous) handler.postDelayed(focus, 600);
    } catch (Exception e) { closeCamera(); status.setText("无法打开后置相机\n请关闭其他相机应用后重试，或返回选择相册照片"); }
  }
  /**
   * Rescheduling stops once camera is null; closeCamera also removes pending posts.
   */
  private final Runnable focus = new Runnable() { @Override public void run() { if (camera != null) { try { camera.autoFocus((ok, cam) -> {}); } catch (RuntimeException ignored) {} handler.postDelayed(this, 1800); } } };
  /**
   * Bumping generation voids decodes already queued, and clearing lastNumber restarts
   * confirmation. The preview callback is removed before stopPreview and release.
   */
  private void closeCamera() { generation++; handler.removeCallbacks(focus); lastNumber = ""; torch = false; if (camera != null) { camera.setPreviewCallback(null); try { camera.stopPreview(); } catch (RuntimeException ignored) {} camera.release(); camera = null; } }
}
