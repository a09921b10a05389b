package com.ralrovex.sampledelivery.v2;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.Map;

/**
 * Reads a barcode from a luminance plane with ZXing; used from the single decoder thread only.
 */
public class BarcodeDecoder {
  private final MultiFormatReader reader = new MultiFormatReader();

  public BarcodeDecoder() { reader.setHints(Map.of(DecodeHintType.TRY_HARDER, Boolean.TRUE)); }

  /**
   * Returns the code's text, or "" when there is none. The plane comes in sensor orientation, a
   * quarter turn from the upright preview, so when it holds no code as given it is tried turned.
   */
  public String decode(byte[] luminance, int width, int height) {
    String value = read(luminance, width, height); if (!value.isEmpty()) return value;
    byte[] turned = new byte[width * height];
    for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) turned[x * height + height - 1 - y] = luminance[y * width + x];
    return read(turned, height, width);
  }

  private String read(byte[] luminance, int width, int height) {
    try {
      return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false)))).getText();
    } catch (NotFoundException e) { return ""; } finally { reader.reset(); }
  }
}
