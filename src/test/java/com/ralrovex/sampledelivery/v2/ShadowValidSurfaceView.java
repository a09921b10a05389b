package com.ralrovex.sampledelivery.v2;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part: a device window gives the preview a valid Surface, Robolectric's holder none.
 */
@Implements(SurfaceView.class)
public class ShadowValidSurfaceView extends ShadowSurfaceView {
  private final SurfaceHolder holder = new FakeSurfaceHolder() {
    private final Surface surface = new Surface(new SurfaceTexture(0));
    @Override public Surface getSurface() { return surface; }
  };

  @Implementation @Override protected SurfaceHolder getHolder() { return holder; }
}
