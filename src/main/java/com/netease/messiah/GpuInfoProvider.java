/*
 * Reads the GL renderer, vendor and version strings and caches them for the life of the process.
 * getInfo is synchronized and guards collect with a cache, an attempt counter and a retry time. It
 * makes at most two attempts, at least five seconds apart after an ordinary failure, and stops for
 * good after a cleanup failure. collect reads from the calling thread's current EGL context when
 * one is bound. Otherwise it builds a temporary 1x1 pbuffer surface and context (ES3 first, then
 * ES2), makes them current and reads the strings. It then unbinds them and destroys what it made.
 * RuntimeExceptions are logged, and getInfo returns UNKNOWN instead of throwing.
 */
package com.netease.messiah;

import android.opengl.EGL14;
import android.opengl.EGLExt;
import android.os.SystemClock;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public final class GpuInfoProvider {
  public static final class Info {
    public final String renderer;
    public final String vendor;
    public final String glVersion;

    private Info(String renderer, String vendor, String glVersion) {
      this.renderer = renderer;
      this.vendor = vendor;
      this.glVersion = glVersion;
    }
  }

  private static final String TAG = "GpuInfoProvider";
  /**
   * EGL attribute keys written as raw ints for the EGL10 attribute lists below.
   */
  private static final int EGL_RENDERABLE_TYPE = 0x3040;
  private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
  /**
   * Returned on every failure and never cached, so a later call may still collect real strings.
   */
  private static final Info UNKNOWN = new Info("unknow", "unknow", "unknow");
  private static final int MAX_ATTEMPTS = 2;
  private static final long RETRY_DELAY_MS = 5000L;
  /**
   * Thrown only from collect's cleanup; getInfo catches it separately to stop all later attempts.
   */
  private static final class CleanupException extends RuntimeException {}
  /**
   * These three fields are read and written only inside the synchronized getInfo.
   */
  private static Info cached;
  private static int attempts;
  private static long retryAfter;

  private GpuInfoProvider() {}

  public static synchronized Info getInfo() {
    if (cached != null) {
      return cached;
    }
    // Example: attempt 1 fails at time T, so retryAfter is T+5000. A call at T+3000 returns
    // UNKNOWN without counting. A call at T+6000 makes attempt 2, and if that fails too, every
    // later call returns UNKNOWN.
    if (attempts >= MAX_ATTEMPTS || SystemClock.elapsedRealtime() < retryAfter) {
      return UNKNOWN;
    }

    // Counted before collect runs, so an attempt that throws still counts.
    attempts++;
    try {
      cached = collect((EGL10) EGLContext.getEGL());
      Log.i(TAG, "GPU strings collected; EGL cleanup complete (attempt " + attempts + ")");
      return cached;
    } catch (CleanupException exception) {
      // Raising attempts to the limit makes the check above return UNKNOWN for the rest of the
      // process, whatever retryAfter holds.
      attempts = MAX_ATTEMPTS;
      Log.e(TAG, "GPU EGL cleanup failed; collection disabled until process restart", exception);
    } catch (RuntimeException exception) {
      retryAfter = SystemClock.elapsedRealtime() + RETRY_DELAY_MS;
      Log.w(
          TAG,
          "GPU collection failed (attempt "
              + attempts
              + "/"
              + MAX_ATTEMPTS
              + "); "
              + (attempts < MAX_ATTEMPTS
                  ? "next getter may retry after "
                      + RETRY_DELAY_MS
                      + " ms"
                  : "disabled until process restart"),
          exception);
    }
    return UNKNOWN;
  }

  private static Info readStrings(EGLContext context) {
    // The context must be current on this thread. A null or empty string counts as failure, so
    // partial results are never cached and getInfo may retry.
    GL10 gl = (GL10) context.getGL();
    String renderer = gl.glGetString(GL10.GL_RENDERER);
    String vendor = gl.glGetString(GL10.GL_VENDOR);
    String glVersion = gl.glGetString(GL10.GL_VERSION);
    if (renderer == null || renderer.length() == 0 ||
        vendor == null || vendor.length() == 0 ||
        glVersion == null || glVersion.length() == 0) {
      throw new IllegalStateException("Incomplete GPU strings");
    }
    return new Info(renderer, vendor, glVersion);
  }

  private static Info collect(EGL10 egl) {
    // Captured before anything changes, so the finally block can bind this exact state again.
    EGLDisplay previousDisplay = egl.eglGetCurrentDisplay();
    EGLContext previousContext = egl.eglGetCurrentContext();
    EGLSurface previousDraw = egl.eglGetCurrentSurface(EGL10.EGL_DRAW);
    EGLSurface previousRead = egl.eglGetCurrentSurface(EGL10.EGL_READ);
    // Fast path: an existing context is read directly, with nothing created, destroyed or unbound.
    if (previousContext != null && !EGL10.EGL_NO_CONTEXT.equals(previousContext)) {
      if (previousDisplay == null || EGL10.EGL_NO_DISPLAY.equals(previousDisplay)) {
        throw new IllegalStateException("Current EGL context has no display");
      }
      return readStrings(previousContext);
    }

    EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
    if (display == null || EGL10.EGL_NO_DISPLAY.equals(display)) {
      throw eglFailure(egl, "eglGetDisplay");
    }
    // The version numbers written into the array are not used.
    if (!egl.eglInitialize(display, new int[2])) {
      throw eglFailure(egl, "eglInitialize");
    }

    // Starting from the no-handle values lets the finally block destroy only what was actually
    // created.
    EGLContext context = EGL10.EGL_NO_CONTEXT;
    EGLSurface surface = EGL10.EGL_NO_SURFACE;
    boolean madeCurrent = false;
    boolean cleanupComplete = true;
    try {
      // ES3 comes first; a missing config or failed context falls back to ES2 with a new config,
      // which the pbuffer then also uses.
      EGLConfig config = chooseConfig(egl, display, EGLExt.EGL_OPENGL_ES3_BIT_KHR);
      if (config != null) {
        context =
            egl.eglCreateContext(
                display,
                config,
                EGL10.EGL_NO_CONTEXT,
                new int[] {EGL_CONTEXT_CLIENT_VERSION, 3, EGL10.EGL_NONE});
        if (context == null || EGL10.EGL_NO_CONTEXT.equals(context)) {
          Log.w(TAG, "ES3 context unavailable: 0x" + Integer.toHexString(egl.eglGetError()));
        }
      }
      if (context == null || EGL10.EGL_NO_CONTEXT.equals(context)) {
        config = chooseConfig(egl, display, EGL14.EGL_OPENGL_ES2_BIT);
        if (config == null) {
          throw new IllegalStateException("No GLES pbuffer config");
        }
        context =
            egl.eglCreateContext(
                display,
                config,
                EGL10.EGL_NO_CONTEXT,
                new int[] {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE});
        if (context == null || EGL10.EGL_NO_CONTEXT.equals(context)) {
          throw eglFailure(egl, "eglCreateContext");
        }
      }
      // A 1x1 pbuffer is enough to make the context current without a window.
      surface =
          egl.eglCreatePbufferSurface(display, config, new int[] {
              EGL10.EGL_WIDTH, 1, EGL10.EGL_HEIGHT, 1, EGL10.EGL_NONE});
      if (surface == null || EGL10.EGL_NO_SURFACE.equals(surface)) {
        throw eglFailure(egl, "eglCreatePbufferSurface");
      }
      if (!egl.eglMakeCurrent(display, surface, surface, context)) {
        throw eglFailure(egl, "eglMakeCurrent");
      }
      // Set only after a successful bind, so the finally block rebinds only if this method changed
      // the binding.
      madeCurrent = true;
      return readStrings(context);
    } finally {
      // Each cleanup step has its own try, so one failure does not skip the rest; any failure
      // clears cleanupComplete.
      try {
        if (madeCurrent) {
          boolean restored;
          // Binds the captured previous state again, or unbinds, so no probe context stays current
          // on this thread.
          if (previousContext != null && !EGL10.EGL_NO_CONTEXT.equals(previousContext)) {
            restored = egl.eglMakeCurrent(
                previousDisplay, previousDraw, previousRead, previousContext);
          } else {
            restored = egl.eglMakeCurrent(
                display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
          }
          if (!restored) {
            throw eglFailure(egl, "eglMakeCurrent restore/unbind");
          }
        }
      } catch (RuntimeException exception) {
        cleanupComplete = false;
        Log.e(TAG, "Unable to restore EGL binding", exception);
      }

      try {
        if (surface != null && !EGL10.EGL_NO_SURFACE.equals(surface) &&
            !egl.eglDestroySurface(display, surface)) {
          throw eglFailure(egl, "eglDestroySurface");
        }
      } catch (RuntimeException exception) {
        cleanupComplete = false;
        Log.e(TAG, "Unable to destroy GPU probe surface", exception);
      }

      try {
        if (context != null && !EGL10.EGL_NO_CONTEXT.equals(context) &&
            !egl.eglDestroyContext(display, context)) {
          throw eglFailure(egl, "eglDestroyContext");
        }
      } catch (RuntimeException exception) {
        cleanupComplete = false;
        Log.e(TAG, "Unable to destroy GPU probe context", exception);
      }

      // Thrown from finally, this replaces the try's return value or exception, so strings that
      // were read are dropped and getInfo disables collection.
      if (!cleanupComplete) {
        throw new CleanupException();
      }
    }
  }

  private static EGLConfig chooseConfig(
      EGL10 egl, EGLDisplay display, int renderableType) {
    // Asks for one RGBA 8-8-8-8 pbuffer config with no depth or stencil. Returns null when nothing
    // matches, and throws when the call itself fails.
    EGLConfig[] configs = new EGLConfig[1];
    int[] matchingConfigCount = new int[1];
    boolean chosen =
        egl.eglChooseConfig(
            display,
            new int[] {
              EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
              EGL_RENDERABLE_TYPE, renderableType,
              EGL10.EGL_RED_SIZE, 8,
              EGL10.EGL_GREEN_SIZE, 8,
              EGL10.EGL_BLUE_SIZE, 8,
              EGL10.EGL_ALPHA_SIZE, 8,
              EGL10.EGL_DEPTH_SIZE, 0,
              EGL10.EGL_STENCIL_SIZE, 0,
              EGL10.EGL_NONE
            },
            configs,
            1,
            matchingConfigCount);
    if (!chosen) {
      throw eglFailure(egl, "eglChooseConfig");
    }
    return matchingConfigCount[0] > 0 ? configs[0] : null;
  }

  /**
   * Builds the exception but does not throw it; the message is the operation name followed by the
   * EGL error code in hex.
   */
  private static RuntimeException eglFailure(EGL10 egl, String operation) {
    return new IllegalStateException(operation + " failed: 0x" + Integer.toHexString(egl.eglGetError()));
  }
}
