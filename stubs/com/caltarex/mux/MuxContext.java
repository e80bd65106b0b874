// Stand-in for the host platform's mux context: gives the handler a pool of daemon threads.
package com.caltarex.mux;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MuxContext
{
  private final ThreadPool _threadPool = new ThreadPool();

  public ThreadPool getThreadPool()
  {
    return _threadPool;
  }

  public static class ThreadPool
  {
    private final ExecutorService _pool = Executors.newCachedThreadPool(MuxContext::daemon);

    /** Runs the task on a pool thread. The host's pool may wait for a free thread, hence the throws. */
    public void start(Runnable task) throws InterruptedException
    {
      _pool.execute(task);
    }
  }

  static Thread daemon(Runnable r)
  {
    Thread t = new Thread(r);
    t.setDaemon(true);
    return t;
  }
}
