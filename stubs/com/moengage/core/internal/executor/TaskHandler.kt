// Stand-in for the SDK core (the host), not part of this module: runs each instance's jobs in order
// on one background thread.
package com.moengage.core.internal.executor

import com.moengage.core.internal.model.SdkInstance
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

class Job(val jobTag: String, val isSynchronous: Boolean, val runnable: Runnable)

class TaskHandler(name: String) {

    private val executor = Executors.newSingleThreadExecutor(daemonThreads(name))

    /** Jobs submitted and not yet finished. */
    private val pendingJobs = AtomicInteger()

    fun submit(job: Job) = submitRunnable(job.runnable)

    fun execute(job: Job) = submitRunnable(job.runnable)

    fun submitRunnable(runnable: Runnable) {
        pendingJobs.incrementAndGet()
        executor.execute {
            try {
                runnable.run()
            } finally {
                pendingJobs.decrementAndGet()
            }
        }
    }

    /**
     * Waits until every job, including the jobs that jobs submitted, has run.
     */
    fun awaitIdle() {
        while (pendingJobs.get() > 0) Thread.sleep(5)
    }
}

fun getThreadFactoryForInstance(name: String, sdkInstance: SdkInstance): ThreadFactory =
    daemonThreads("$name-${sdkInstance.instanceMeta.instanceId}")

private fun daemonThreads(name: String) = ThreadFactory { Thread(it, name).apply { isDaemon = true } }
