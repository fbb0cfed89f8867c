// Stand-in for Google Play services' tasks (see README): a result that completes once.
package com.google.android.gms.tasks

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class Task<T>(internal val future: CompletableFuture<T>)

object Tasks {
    @JvmStatic
    fun <T> await(task: Task<T>, timeout: Long, unit: TimeUnit): T = task.future.get(timeout, unit)
}
