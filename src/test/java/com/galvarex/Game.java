package com.galvarex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import engine.Engine;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** Plays the device's and the engine's parts for tests and runs. */
public final class Game {
  /** Mount external storage with free space (the device's part), as a phone has it */
  public static void mountStorage() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalFilesDir(null), 100000, 50000, 50000);
  }

  /** Forget the listeners and engine calls of earlier tests, as a new app process would */
  public static void reset() {
    MabActivity.OnStart = new MabEvent<Void, Void, Void, Void>();
    MabActivity.OnStop = new MabEvent<Void, Void, Void, Void>();
    MabActivity.OnPause = new MabEvent<Void, Void, Void, Void>();
    MabActivity.OnResume = new MabEvent<Void, Void, Void, Void>();
    MabActivity.OnActivityResult = new MabEvent<Integer, Integer, Intent, Void>();
    MabActivity.OnBackPressed = new MabEvent<MabEventMessage<Void>, Void, Void, Void>();
    MabPushNotificationReceiver.OnPushRecieved = new MabEvent<String, Void, Void, Void>();
    MabActivity.upgradeURL = "";
    Engine.clear();
  }

  /** Launch MabActivity as the launcher does, on mounted storage, and run until the game view shows */
  public static ActivityController<MabActivity> launch() {
    reset();
    mountStorage();
    ActivityController<MabActivity> controller = Robolectric.buildActivity(MabActivity.class).setup();
    until(() -> controller.get().getContentLayout().getParent() != null);
    return controller;
  }

  public static MabActivity start() {
    return launch().get();
  }

  /** Run the main looper's work and whatever is queued on the render thread, until both are quiet */
  public static void idle() {
    for (int i = 0; i < 3; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      CountDownLatch render_thread = new CountDownLatch(1);
      MabActivity.getInstance().runOnRenderThread(render_thread::countDown);
      try {
        if (!render_thread.await(5, TimeUnit.SECONDS)) {
          throw new AssertionError("the render thread stopped");
        }
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** Idle until the condition holds (background tasks included); fails after 1000 tries, 10 s or more */
  public static void until(BooleanSupplier condition) {
    // Tries are counted, as Robolectric's clock stands still here
    for (int tries = 0; !condition.getAsBoolean(); tries++) {
      if (tries == 1000) {
        throw new AssertionError("timed out");
      }
      idle();
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /**
   * Answer https requests to the host from a server on this machine (the network's part); the test stops it.
   * An https request to a host that no test serves fails, so nothing reaches the internet.
   */
  public static HttpServer serve(String host, HttpHandler handler) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/", handler);
    server.start();
    System.setProperty("serve." + host, "localhost:" + server.getAddress().getPort());
    // The JVM takes one factory for its whole run, and each sandbox loads this class anew
    if (System.getProperty("serve") == null) {
      System.setProperty("serve", "https");
      URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
          String local = System.getProperty("serve." + url.getHost());
          if (local == null) {
            throw new IOException("no network for " + url.getHost());
          }
          return new URL("http://" + local + url.getFile()).openConnection();
        }
      });
    }
    return server;
  }

  /** Call a method (private ones too; a Class for static ones) as the engine does through JNI */
  public static Object call(Object target, String name, Object... args) {
    Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
    for (; type != null; type = type.getSuperclass()) {
      for (Method method : type.getDeclaredMethods()) {
        if (method.getName().equals(name) && method.getParameterCount() == args.length) {
          method.setAccessible(true);
          try {
            return method.invoke(target instanceof Class ? null : target, args);
          } catch (IllegalArgumentException e) {
            continue;
          } catch (IllegalAccessException e) {
            throw new AssertionError(e);
          } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
          }
        }
      }
    }
    throw new AssertionError("no method " + name);
  }

  /** Build an object through its constructor, private ones too, as the engine does */
  public static <T> T create(Class<T> type, Object... args) {
    for (Constructor<?> constructor : type.getDeclaredConstructors()) {
      if (constructor.getParameterCount() == args.length) {
        constructor.setAccessible(true);
        try {
          return type.cast(constructor.newInstance(args));
        } catch (IllegalArgumentException e) {
          continue;
        } catch (ReflectiveOperationException e) {
          throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
        }
      }
    }
    throw new AssertionError("no constructor for " + type);
  }
}
