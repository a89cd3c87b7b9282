// Stand-in for the component maker's WebSocket engine, which cannot be had; written for selbetix.
package XcoreXipworkswsX90X5849;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The events of every component made on one thread, delivered on that thread: inside the blocking
 * calls of its components, in doEvents, and through a Handler where the thread has a Looper.
 */
final class EventQueue {
  private static final Map<Thread, EventQueue> QUEUES = new WeakHashMap<>();

  private final Thread owner;
  private final ArrayDeque<Runnable> items = new ArrayDeque<>();
  private volatile Handler handler;
  private aB failure;

  private EventQueue(Thread owner) {
    this.owner = owner;
  }

  static synchronized EventQueue current() {
    return QUEUES.computeIfAbsent(Thread.currentThread(), EventQueue::new);
  }

  void useLooper() {
    if (handler == null) handler = new Handler(Looper.myLooper());
  }

  /** Queues an event; on the owner thread it is delivered at once. */
  void post(Runnable event) {
    if (Thread.currentThread() == owner) {
      event.run();
      return;
    }
    synchronized (this) {
      items.add(event);
      notifyAll();
    }
    Handler h = handler;
    if (h != null) h.post(() -> {
      try {
        deliverAll();
      } catch (aB e) {
        // Already reported through the Error event; no call is waiting for it.
      }
    });
  }

  /** Queues an event whose answer a worker needs, and waits for its delivery while alive says so. */
  void call(Runnable event, BooleanSupplier alive) {
    CountDownLatch done = new CountDownLatch(1);
    post(() -> {
      try {
        event.run();
      } finally {
        done.countDown();
      }
    });
    try {
      while (!done.await(100, TimeUnit.MILLISECONDS) && alive.getAsBoolean()) { }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /** A listener's exception: the call that is delivering the event fails with it. */
  void fail(aB e) {
    failure = e;
  }

  private synchronized Runnable next() {
    return items.poll();
  }

  /** Delivers every queued event; fails with a listener's exception. */
  void deliverAll() throws aB {
    for (Runnable event; (event = next()) != null; ) {
      event.run();
      check();
    }
    check();
  }

  private void check() throws aB {
    aB f = failure;
    failure = null;
    if (f != null) throw f;
  }

  /**
   * Delivers events until done says so; fails after timeoutMs (0: no limit), or when aborted
   * says so, with that error.
   */
  void await(BooleanSupplier done, long timeoutMs, java.util.function.Supplier<aB> aborted) throws aB {
    long end = timeoutMs > 0 ? System.currentTimeMillis() + timeoutMs : Long.MAX_VALUE;
    while (true) {
      deliverAll();
      if (done.getAsBoolean()) {
        deliverAll();
        return;
      }
      aB stop = aborted.get();
      if (stop != null) throw stop;
      long left = end - System.currentTimeMillis();
      if (left <= 0) throw new aB(Engine.TIMEOUT, "Timeout.");
      synchronized (this) {
        if (items.isEmpty()) {
          try {
            wait(Math.min(left, 20));
          } catch (InterruptedException e) {
            throw new aB(e, Engine.INTERRUPTED, "Interrupted.");
          }
        }
      }
    }
  }
}
