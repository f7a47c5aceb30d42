package com.cleversolutions.basement

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper

/**
 * Runs the SDK's work on one worker thread (post, runOnWorker) and UI work on the main thread (main).
 */
object CASHandler {

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Written only inside the synchronized worker(); null until the first post.
     */
    private var workerHandler: Handler? = null
    private var appContext: Context? = null

    /**
     * The worker thread starts on first use. A looper quit from outside makes posting fail, and
     * the next post starts a new thread.
     */
    @Synchronized
    private fun worker(failed: Handler? = null): Handler {
        val current = workerHandler
        // A handler passed as failed is replaced even though it is still the current one.
        if (current != null && current != failed) return current
        val thread = HandlerThread("CASHandler")
        thread.start()
        return Handler(thread.looper).also { workerHandler = it }
    }

    private fun send(handler: Handler, delayMillis: Long, action: Runnable): Handler {
        // postDelayed returns false when the target looper has quit.
        if (handler.postDelayed(action, delayMillis)) return handler
        // The main handler is never swapped for a worker.
        if (handler == mainHandler) return handler
        // Second attempt on a fresh worker thread; its result is not checked.
        return worker(handler).also { it.postDelayed(action, delayMillis) }
    }

    private fun schedule(handler: Handler, delayMillis: Long, action: Runnable): CASJob {
        // A CASJob passed in is posted as it is, keeping its own cancel; a plain Runnable is
        // wrapped so it can be cancelled.
        val job = action as? CASJob ?: Job(action)
        // The handler is recorded so cancel removes the job from the looper it actually waits on.
        job.handler = send(handler, delayMillis, job)
        return job
    }

    /**
     * Not cancellable; the delayed overload returns a CASJob.
     */
    fun post(action: Runnable) {
        send(worker(), 0, action)
    }

    fun post(delayMillis: Long, action: Runnable): CASJob = schedule(worker(), delayMillis, action)

    fun main(action: Runnable) {
        // Posted even from the main thread, so it runs after the current message.
        mainHandler.post(action)
    }

    fun main(delayMillis: Long, action: Runnable): CASJob =
        schedule(mainHandler, delayMillis, action)

    /**
     * Returns true when called on the worker thread, so the caller goes on; otherwise the action
     * is posted to the worker and false is returned.
     */
    fun validateOrPost(action: Runnable): Boolean {
        val handler = worker()
        // worker() also starts the thread when it has not started yet.
        if (Looper.myLooper() == handler.looper) return true
        send(handler, 0, action)
        return false
    }

    /** Runs the action at once on the worker thread, or posts it there from any other thread. */
    fun runOnWorker(action: Runnable) {
        if (validateOrPost(action)) action.run()
    }

    fun startNetworkMonitor(context: Context) {
        // The application context is kept, so no activity is held here.
        appContext = context.applicationContext ?: context
    }

    /** True while the active network is connected; true too before the monitor has a context. */
    @Suppress("DEPRECATION")
    fun isNetworkConnected(): Boolean {
        // Without a context, or when the check itself throws, the network counts as connected.
        val context = appContext ?: return true
        return try {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            manager.activeNetworkInfo?.isConnected == true
        } catch (e: Throwable) {
            true
        }
    }

    /**
     * Runs at most once: run and cancel both clear action, so a cancelled job that still fires
     * does nothing.
     */
    private class Job(private var action: Runnable?) : CASJob {
        override var handler: Handler? = null

        override val isActive: Boolean
            get() = action != null

        override fun run() {
            val local = action ?: return
            // Cleared before running, so the action may repost or cancel this job without running
            // twice.
            action = null
            handler = null
            local.run()
        }

        override fun cancel() {
            action = null
            // removeCallbacks matches this job by identity.
            handler?.removeCallbacks(this)
            handler = null
        }
    }
}
