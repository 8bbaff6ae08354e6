package com.galvarex;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/** Renderer of the game view; the engine draws on its GL thread. */
public class MabRenderer implements GLSurfaceView.Renderer {
  /** Receives a screenshot taken by screenshot() */
  public interface ScreenshotListener {
    void Done(Bitmap b);
  }

  /** Height of the GL surface, as GL rows count up from its bottom */
  private int mSurfaceHeight;

  public void onSurfaceCreated(GL10 gl, EGLConfig config) {
  }

  public void onSurfaceChanged(GL10 gl, int width, int height) {
    mSurfaceHeight = height;
    GLES20.glViewport(0, 0, width, height);
  }

  public void onDrawFrame(GL10 gl) {
  }

  /**
   * Read the pixels of a rect (top-left origin) from the current GL frame. Must run on the render
   * thread. An empty rect gives null.
   */
  public Bitmap screenshot(Rect rect) {
    if (rect.isEmpty()) {
      return null;
    }
    int width = rect.width();
    int height = rect.height();
    IntBuffer rgba = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
    GLES20.glReadPixels(rect.left, mSurfaceHeight - rect.bottom, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgba);

    // GL rows run bottom up in RGBA byte order; a Bitmap's run top down in ARGB
    int[] argb = new int[width * height];
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        int pixel = rgba.get(y * width + x);
        argb[(height - 1 - y) * width + x] = (pixel & 0xff00ff00) | ((pixel << 16) & 0x00ff0000) | ((pixel >> 16) & 0xff);
      }
    }
    return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
  }
}
