/*
 * Runs blocks on a shared six-thread pool or posts them to the main looper. After shutDownThreads,
 * the next runOnBackground builds a new pool. Both pool-changing calls lock the same file-level
 * monitor.
 */
package com.garnotec.nexo.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

private var executorService = Executors.newFixedThreadPool(6)
private val mainThreadHandler = Handler(Looper.getMainLooper())

@Synchronized
fun runOnBackground(block: () -> Unit) {
    if(executorService.isTerminated || executorService.isShutdown){
        executorService = Executors.newFixedThreadPool(6)
    }
    executorService.execute { block() }
}

fun runOnMain(block: () -> Unit) {
    mainThreadHandler.post(block)
}

@Synchronized
fun shutDownThreads(){
    executorService.shutdown()
}

fun areThreadsEnabled() : Boolean{
    return !executorService.isShutdown && !executorService.isTerminated
}
