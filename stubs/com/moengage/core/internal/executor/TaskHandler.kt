// Stand-in for the SDK core (the host), not part of this module: runs each instance's jobs in order
// on one background thread.
package com.moengage.core.internal.executor

import com.moengage.core.internal.model.SdkInstance
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class Job(val jobTag: String, val isSynchronous: Boolean, val runnable: Runnable)

class TaskHandler(name: String) {

    private val executor = ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, LinkedBlockingQueue(), daemonThreads(name))

    fun submit(job: Job) = executor.execute(job.runnable)

    fun execute(job: Job) = executor.execute(job.runnable)

    fun submitRunnable(runnable: Runnable) = executor.execute(runnable)

    /**
     * Waits until every job, including the jobs that jobs submitted, has run.
     */
    fun awaitIdle() {
        do executor.submit {}.get() while (executor.queue.isNotEmpty())
    }
}

fun getThreadFactoryForInstance(name: String, sdkInstance: SdkInstance): ThreadFactory =
    daemonThreads("$name-${sdkInstance.instanceMeta.instanceId}")

private fun daemonThreads(name: String) = ThreadFactory { Thread(it, name).apply { isDaemon = true } }
