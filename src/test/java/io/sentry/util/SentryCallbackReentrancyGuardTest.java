/*
 * Checks SentryCallbackReentrancyGuard both through Sentry's real event pipeline and by calling it
 * directly. beforeSend must run while the guard is active, and the guard must be inactive again
 * after capture. Nested enter calls count as depth on their own thread only.
 */
package io.sentry.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.sentry.ISentryLifecycleToken;
import io.sentry.Sentry;
import io.sentry.transport.NoOpTransport;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class SentryCallbackReentrancyGuardTest {

  @Test
  public void sentryRunsBeforeSendInsideTheGuard() {
    final List<Boolean> seen = new ArrayList<>();
    Sentry.init(
        options -> {
          // A local DSN plus a no-op transport lets captureMessage run through event processing
          // without any network delivery.
          options.setDsn("http://key@127.0.0.1:9/1");
          options.setTransportFactory((sentryOptions, requestDetails) -> NoOpTransport.getInstance());
          options.setBeforeSend(
              (event, hint) -> {
                seen.add(SentryCallbackReentrancyGuard.isActive());
                return event;
              });
        });
    try {
      Sentry.captureMessage("replay saved");
    } finally {
      // Closing in finally keeps Sentry's global state out of other tests even if capture throws.
      Sentry.close();
    }
    assertEquals(List.of(true), seen);
    assertFalse(SentryCallbackReentrancyGuard.isActive());
  }

  @Test
  public void depthNestsAndBelongsToItsThread() throws Exception {
    final ISentryLifecycleToken outer = SentryCallbackReentrancyGuard.enter();
    // An inner enter and close must leave the outer entry active, which shows that depth is
    // counted rather than a single flag.
    SentryCallbackReentrancyGuard.enter().close();
    assertTrue(SentryCallbackReentrancyGuard.isActive());

    final boolean[] otherThread = new boolean[1];
    // A fresh thread sees the guard as inactive, so its state belongs to each thread.
    final Thread thread = new Thread(() -> otherThread[0] = SentryCallbackReentrancyGuard.isActive());
    thread.start();
    thread.join();
    assertFalse(otherThread[0]);

    outer.close();
    assertFalse(SentryCallbackReentrancyGuard.isActive());

    // An extra exit with nothing entered keeps the guard inactive, and a later enter must still
    // activate it.
    SentryCallbackReentrancyGuard.exit();
    assertFalse(SentryCallbackReentrancyGuard.isActive());
    try (ISentryLifecycleToken token = SentryCallbackReentrancyGuard.enter()) {
      assertTrue(SentryCallbackReentrancyGuard.isActive());
    }
  }
}
