package com.galvarex;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.galvarex.MabCore.R;

import java.io.File;

/**
 * The game's activity: loads the engine, extracts its data on the first start and then shows the
 * game view. Its lifecycle is published through the static events below.
 */
public class MabActivity extends Activity {
  /** Name of the engine's native library */
  private static final String ENGINE_LIBRARY = "galvarex";

  public static MabEvent<Void, Void, Void, Void> OnStart = new MabEvent<Void, Void, Void, Void>();
  public static MabEvent<Void, Void, Void, Void> OnStop = new MabEvent<Void, Void, Void, Void>();
  public static MabEvent<Void, Void, Void, Void> OnPause = new MabEvent<Void, Void, Void, Void>();
  public static MabEvent<Void, Void, Void, Void> OnResume = new MabEvent<Void, Void, Void, Void>();
  /** requestCode, resultCode, data */
  public static MabEvent<Integer, Integer, Intent, Void> OnActivityResult = new MabEvent<Integer, Integer, Intent, Void>();
  /** A press that no listener absorbs does the default back */
  public static MabEvent<MabEventMessage<Void>, Void, Void, Void> OnBackPressed = new MabEvent<MabEventMessage<Void>, Void, Void, Void>();

  /** Set by the engine; empty until then */
  public static String upgradeURL = "";

  private static MabActivity sInstance;

  /** Layout holding the game view and whatever shows over it */
  private RelativeLayout mContentLayout;
  private GLSurfaceView mGameView;
  private MabRenderer mRenderer;
  private ProgressBar mLoadingWheel;
  private SIFFacebook mFacebook;

  public static MabActivity getInstance() {
    return sInstance;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    sInstance = this;
    PlayHavenInterstitialProvider.CloseBtnImgResource = R.drawable.closeicon;
    SIFFreeWheelInterstitialProvider.close_button_resource = R.drawable.closeicon;
    System.loadLibrary(ENGINE_LIBRARY);

    // The render thread starts here, so runOnRenderThread works from now on
    mRenderer = new MabRenderer();
    mGameView = new GLSurfaceView(this);
    mGameView.setEGLContextClientVersion(2);
    mGameView.setRenderer(mRenderer);
    mContentLayout = new RelativeLayout(this);
    mContentLayout.addView(mGameView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

    mFacebook = new SIFFacebook(this, savedInstanceState);

    if (MabDecompressController.enabled(this)) {
      String expansion_zip_filename = MabDefines.ENABLE_APK_EXPANSION_FILES ? expansionZipFilename() : null;
      new MabDecompressController(expansion_zip_filename, this).decompress();
    } else {
      onDecompressComplete();
    }
  }

  /** Path of the main APK expansion file */
  private String expansionZipFilename() {
    try {
      int version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
      return new File(getObbDir(), "main." + version + "." + getPackageName() + ".obb").getPath();
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }
  }

  /** Called once the game's data is in place: show the game view */
  public void onDecompressComplete() {
    setContentView(mContentLayout);
    setFullscreenImmersiveMode(true);
  }

  @Override
  protected void onStart() {
    super.onStart();
    OnStart.trigger();
  }

  @Override
  protected void onResume() {
    super.onResume();
    mGameView.onResume();
    mFacebook.onResume();
    OnResume.trigger();
  }

  @Override
  protected void onPause() {
    OnPause.trigger();
    mFacebook.onPause();
    mGameView.onPause();
    super.onPause();
  }

  @Override
  protected void onStop() {
    OnStop.trigger();
    mFacebook.onStop();
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    mFacebook.onDestroy();
    super.onDestroy();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    mFacebook.onSaveInstanceState(outState);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    mFacebook.onActivityResult(requestCode, resultCode, data);
    OnActivityResult.trigger(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    MabEventMessage<Void> message = new MabEventMessage<Void>();
    OnBackPressed.trigger(message);
    if (!message.wasAbsorbed()) {
      super.onBackPressed();
    }
  }

  public SIFFacebook getFacebook() {
    return mFacebook;
  }

  public RelativeLayout getContentLayout() {
    return mContentLayout;
  }

  /** Run on the game view's GL thread */
  public void runOnRenderThread(Runnable runnable) {
    mGameView.queueEvent(runnable);
  }

  /** Read the rect (null: the whole view) from the game's frame and hand it to the listener on the UI thread */
  public void takeScreenshot(final Rect rect, final MabRenderer.ScreenshotListener listener) {
    final Rect area = rect != null ? rect : new Rect(0, 0, mGameView.getWidth(), mGameView.getHeight());
    runOnRenderThread(new Runnable() {
      public void run() {
        final Bitmap screenshot = mRenderer.screenshot(area);
        runOnUiThread(new Runnable() {
          public void run() {
            listener.Done(screenshot);
          }
        });
      }
    });
  }

  public void quitApp() {
    runOnUiThread(new Runnable() {
      public void run() {
        finish();
      }
    });
  }

  /** Show or hide a spinner, size pixels wide, over the game */
  public void displayLoadingWheel(final boolean display, final float size) {
    runOnUiThread(new Runnable() {
      public void run() {
        if (mLoadingWheel != null) {
          mContentLayout.removeView(mLoadingWheel);
          mLoadingWheel = null;
        }
        if (display) {
          mLoadingWheel = new ProgressBar(MabActivity.this);
          RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams((int)size, (int)size);
          layout.addRule(RelativeLayout.CENTER_IN_PARENT);
          mContentLayout.addView(mLoadingWheel, layout);
        }
      }
    });
  }

  public void keepScreenOn(final boolean on) {
    runOnUiThread(new Runnable() {
      public void run() {
        if (on) {
          getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
          getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
      }
    });
  }

  /** Hide the system bars until the user swipes them in; must run on the UI thread */
  public void setFullscreenImmersiveMode(boolean enabled) {
    int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    getWindow().getDecorView().setSystemUiVisibility(enabled ? flags : 0);
  }
}
