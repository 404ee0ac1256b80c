/*
 * Per-thread nesting counter; every enter must be matched by closing its token, so nested
 * callbacks keep the guard active until the outermost one exits.
 */
package io.sentry.util;

import io.sentry.ISentryLifecycleToken;

/**
 * Thread-local nesting counter that records when Sentry is invoking user-supplied callbacks.
 * {@link #enter()} increments the depth for the current thread and returns a token whose close
 * decrements it again; {@link #isActive()} tells whether the current thread is inside such a
 * callback.
 */
public abstract class SentryCallbackReentrancyGuard {

  public static final ThreadLocal<Integer> depth = new ThreadLocal<>();
  /**
   * One shared token serves all callers because exit acts on the counter of whichever thread
   * closes it.
   */
  public static final ISentryLifecycleToken TOKEN = SentryCallbackReentrancyGuard::exit;

  public static ISentryLifecycleToken enter() {
    final Integer current = depth.get();
    depth.set(current == null ? 1 : current + 1);
    return TOKEN;
  }

  public static void exit() {
    final Integer current = depth.get();
    // Removing the entry instead of storing zero clears the thread's value; an unmatched exit with
    // no depth also just removes.
    if (current == null || current <= 1) {
      depth.remove();
    } else {
      depth.set(current - 1);
    }
  }

  public static boolean isActive() {
    final Integer current = depth.get();
    return current != null && current > 0;
  }
}
