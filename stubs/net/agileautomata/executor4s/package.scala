// Stand-in for executor4s (not served): scheduling on java.util.concurrent.
package net.agileautomata

import java.util.concurrent.{ ScheduledFuture, ScheduledThreadPoolExecutor, TimeUnit }
import scala.concurrent.duration.FiniteDuration

package object executor4s {
  implicit class TimeCount(count: Long) {
    def seconds: FiniteDuration = FiniteDuration(count, TimeUnit.SECONDS)
  }
}

package executor4s {

  trait Future[A] {
    def await: A
  }

  class Timer(future: ScheduledFuture[_]) {
    def cancel(): Unit = future.cancel(false)
  }

  class Executor(pool: ScheduledThreadPoolExecutor) {
    // Runs body again and again, interval after the end of each run.
    def scheduleWithFixedOffset(interval: FiniteDuration)(body: => Unit): Timer = {
      val task = new Runnable { def run(): Unit = body }
      new Timer(pool.scheduleWithFixedDelay(task, interval.toMillis, interval.toMillis, TimeUnit.MILLISECONDS))
    }

    def shutdown(): Unit = pool.shutdown()
  }

  object Executors {
    // Threads are started as work needs them and end after being idle for idleTime.
    def newResizingThreadPool(idleTime: FiniteDuration): Executor = {
      val pool = new ScheduledThreadPoolExecutor(Runtime.getRuntime.availableProcessors * 4)
      pool.setKeepAliveTime(idleTime.toMillis, TimeUnit.MILLISECONDS)
      pool.allowCoreThreadTimeOut(true)
      new Executor(pool)
    }
  }
}
