/*
 * Runs one of many unrelated small jobs, chosen by kind, and casts target to whatever type that
 * kind expects, so pairing a kind with the wrong target fails with a ClassCastException only when
 * run() executes. Several kinds keep themselves going. Kind 4 re-posts with postOnAnimation. Kind
 * 12 re-posts through a handler with a delay. The default kind resubmits itself to an executor
 * when a task throws. Kind 2 ends by posting a kind-1 runnable whose target is itself. Kinds 16,
 * 20 and 21 delegate to private helpers, and each helper synchronizes on a monitor taken from the
 * target.
 */
package app.dispatch2

import android.app.job.JobWorkItem
import android.content.Context
import android.media.MediaCodec
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.view.animation.AnimationUtils
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.P_2
import androidx.fragment.app.u_2
import androidx.lifecycle.LiveData
import callbacks.CallbackRunnable
import jobs.JobEngine
import jobs.WorkItem
import jobs.WorkItemImpl
import scrolling.ScrollHost
import tracing.TaskTracer
import media.CodecOwner
import media.PollTask
import executors.TaskWorker
import connection.ClientHolder
import connection.ConnectionManager
import holders.ActivityOuterHolder
import logging.Tracer
import playback.PlaybackController
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService
import io.flutter.plugins.firebase.messaging.JobIntentService
import panels.PanelHost
import menus.MenuLocker
import widgets.OverlayView
import widgets.TaskScheduler
import wakelock.WakeLockHolder
import rpc.ActiveCall
import rpc.CallHolder
import rpc.RpcChannel
import tasks.TaskQueue
import com.google.android.gms.common.ConnectionResult
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.logging.Level

/**
 * Runnable that picks one of several small tasks on [target] by [kind].
 */
class DispatchRunnable(
    @JvmField val kind: Int,
    @JvmField val target: Any,
) : Runnable {

    /**
     * Fixes kind at 3 with the scheduler as target; marker is not stored.
     */
    constructor(scheduler: TaskScheduler, marker: Int) : this(3, scheduler)

    /**
     * Any kind outside 0 to 21, including negative values, falls through to the else branch and is
     * treated as a TaskQueue drain.
     */
    override fun run() {
        when (kind) {
            0 -> { // PendingWorker.flush()
                val pw = target as PendingWorker
                pw.flush()
            }
            1 -> { // the job service's processing has finished
                // Here target is the kind-2 runnable posted when no work remains, so the JobEngine
                // is reached through that runnable's own target.
                val outer = (target as DispatchRunnable).target as JobEngine
                (outer.service as JobIntentService).c()
            }
            2 -> { // process queued work items until none are left
                // Each pass handles at most one work item, and the loop exits only through the
                // return when no source has work left.
                while (true) {
                    val service = (target as JobEngine).service as JobIntentService
                    val engine = service.j
                    var work: WorkItem? = null
                    if (engine != null) {
                        // The engine's params are read and dequeued under engine.lock, so null
                        // params simply mean no work from this source on this pass.
                        val item: JobWorkItem? = synchronized(engine.lock) {
                            val params = engine.params
                            if (params == null) {
                                null
                            } else {
                                // A SecurityException from dequeueWork is logged and treated the
                                // same as an empty queue, which lets the fallback list be tried
                                // next.
                                try {
                                    params.dequeueWork()
                                } catch (e: SecurityException) {
                                    Log.e("JobServiceEngineImpl", "Failed to run mParams.dequeueWork()!", e)
                                    null
                                }
                            }
                        }
                        if (item != null) {
                            // The extras class loader is set to the service's loader before the
                            // intent is wrapped, so later reads of the extras resolve classes
                            // through the service.
                            item.intent.setExtrasClassLoader(engine.service.classLoader)
                            work = WorkItemImpl(engine, item)
                        }
                    }
                    // Falls back to removing the first element of service.n while holding its
                    // monitor; an empty list leaves work null.
                    if (work == null) {
                        work = synchronized(service.n) {
                            if (service.n.size > 0) service.n.removeAt(0) as WorkItem else null
                        }
                    }
                    // With both sources empty, this posts a kind-1 runnable wrapping this one onto
                    // the engine handler and stops the loop.
                    if (work == null) {
                        ((target as JobEngine).handler as Handler).post(DispatchRunnable(1, this))
                        return
                    }
                    val handlingService = (target as JobEngine).service as JobIntentService
                    val intent = work.intent
                    val context: Context = handlingService as FlutterFirebaseMessagingBackgroundService
                    // A stored value of 0, which is also what getLong returns when the key is
                    // missing, takes the warning branch below.
                    if (com.facebook.imagepipeline.nativecode.c_2.b.getSharedPreferences("io.flutter.firebase.messaging.callback", 0)
                            .getLong("callback_handle", 0L) != 0L) {
                        val queued = FlutterFirebaseMessagingBackgroundService.q
                        // The started flag is checked under the queued list's lock, so an intent
                        // is either appended to that list or dispatched, never both.
                        val started = synchronized(queued) {
                            if (!(FlutterFirebaseMessagingBackgroundService.r.k_2 as AtomicBoolean).get()) {
                                Log.i("FLTFireMsgService", "Service has not yet started, messages will be queued.")
                                queued.add(intent)
                                false
                            } else {
                                true
                            }
                        }
                        if (started) {
                            // The worker thread blocks until the CallbackRunnable posted to the
                            // main looper counts the latch down; an interrupt is only logged,
                            // after which the item is still completed.
                            val latch = CountDownLatch(1)
                            Handler(context.mainLooper).post(CallbackRunnable(6, intent, latch))
                            try {
                                latch.await()
                            } catch (e: InterruptedException) {
                                Log.i("FLTFireMsgService", "Exception waiting to execute Dart callback", e)
                            }
                        }
                    } else {
                        Log.w("FLTFireMsgService",
                            "A background message could not be handled in Dart as no onBackgroundMessage handler has been registered.")
                    }
                    // Reached on every path for a dequeued item, including when it was only queued
                    // or no handler was registered.
                    work.complete()
                }
            }
            3 -> { // only reads the scheduler's executor
                val executor = (target as TaskScheduler).executor
            }
            4 -> { // ScrollHost animation step
                val host = target as ScrollHost
                // When animating is false, nothing happens and no re-post occurs, so the step
                // chain ends.
                if (host.animating) {
                    val needsReset = host.needsReset
                    val ramp = host.scroller
                    // A reset restarts the ramp at the current time; a stopTime of -1 keeps the
                    // first half of the stop test below false.
                    if (needsReset) {
                        host.needsReset = false
                        val now = AnimationUtils.currentAnimationTimeMillis()
                        ramp.startTime = now
                        ramp.stopTime = -1L
                        ramp.deltaTime = now
                        ramp.stopValue = 0.5f
                    }
                    // Stops once stopTime is positive and now has passed stopTime plus
                    // rampDownDuration, or whenever shouldAnimate() returns false. With a stopTime
                    // of 1000 and a rampDownDuration of 500, it stops at any time after 1500.
                    if (ramp.stopTime > 0L && AnimationUtils.currentAnimationTimeMillis() > ramp.stopTime + ramp.rampDownDuration || !host.shouldAnimate()) {
                        host.animating = false
                    } else {
                        val needsCancel = host.needsCancel
                        val view = host.targetView
                        if (needsCancel) {
                            host.needsCancel = false
                            val uptimeMillis = SystemClock.uptimeMillis()
                            // The synthetic event has action 3, which is
                            // MotionEvent.ACTION_CANCEL, at coordinates (0,0); it is recycled
                            // right after delivery because obtain() hands out pooled instances.
                            val event = MotionEvent.obtain(uptimeMillis, uptimeMillis, 3, 0.0f, 0.0f, 0)
                            view.onTouchEvent(event)
                            event.recycle()
                        }
                        // A deltaTime of 0 means the ramp was never started, since a reset sets it
                        // to the current time.
                        if (ramp.deltaTime == 0L) {
                            throw RuntimeException("Cannot compute scroll delta before calling start()")
                        }
                        val now = AnimationUtils.currentAnimationTimeMillis()
                        val value = ramp.valueAt(now)
                        val elapsed = now - ramp.deltaTime
                        ramp.deltaTime = now
                        // The factor 4v−4v² is 0 at v=0 and v=1 and peaks at 1 when v=0.5. For
                        // example, with v=0.5, 16 ms elapsed and velocity 2, the result is
                        // 16×1×2=32. toInt truncates toward zero, so small products scroll by
                        // nothing.
                        val delta = (elapsed * (value * 4.0f + -4.0f * value * value) * ramp.velocity).toInt()
                        host.listView.scrollListBy(delta)
                        // Re-posts this same runnable for the next animation frame, and it keeps
                        // doing so until the stop test above clears animating.
                        view.postOnAnimation(this)
                    }
                }
            }
            5 -> {
                val codec: MediaCodec? = (target as CodecOwner).session.codec
                // Does nothing when the session holds no codec.
                codec?.signalEndOfInputStream()
            }
            6 -> {
                val pollTask = target as PollTask
                try {
                    // Only Exception is caught and logged; an Error thrown by the poll task still
                    // propagates.
                    pollTask.run()
                } catch (e: Exception) {
                    Log.w("PollTask", "Poll task failed", e)
                }
            }
            7 -> { // Channel timeout runnable
                val ba = target as RpcChannel
                // fail() reports through its boolean result, and the warning is logged only when
                // it returns true.
                if (ba.fail(IOException("TIMEOUT"))) Log.w("Rpc", "No response")
            }
            8 -> {  // TaskWorker.run runnable
                val tw = target as TaskWorker
                try {
                    // Runs at most one queued runnable per invocation; an empty poll only logs.
                    val r = tw.queue.poll() as Runnable?
                    val threadNameCopy = tw.name
                    if (r != null) {
                        r.run()
                    } else {
                        Tracer.verbose(TaskWorker::class.java, "%s: Worker has nothing to run", threadNameCopy)
                    }
                } finally {
                    // The finally block runs even if the polled runnable throws. The count is
                    // decremented first, and the next run is scheduled only while the queue is
                    // non-empty.
                    val activeWorkers = tw.activeCount.decrementAndGet()
                    if (tw.queue.isEmpty()) {
                        Tracer.debug(TaskWorker::class.java, "%s: worker finished; %d workers left", tw.name, activeWorkers)
                    } else {
                        tw.scheduleNext()
                    }
                }
            }
            9 -> {
                (target as ConnectionManager).retry()
            }
            10 -> {
                val th = target as ActivityOuterHolder
                val client = (th.connection as ConnectionManager).client
                client.disconnect(client.javaClass.name + " disconnecting because it was signed out.")
            }
            11 -> { // ClientHolder: deliver GMS error
                val ch = target as ClientHolder
                ch.client.deliver(ConnectionResult(4))
            }
            12 -> { // re-posts itself while the player is buffering or ready
                val vp = target as PlaybackController
                val player = vp.player
                if (player != null) {
                    // onPositionChanged fires only when the position differs from lastPosition.
                    if (player.currentPosition() != vp.lastPosition) {
                        vp.onPositionChanged()
                    }
                    val state = vp.player.playbackState()
                    val handler = vp.handler
                    // State 2 re-polls after 200 ms. State 3 re-polls after 500 ms while playing
                    // and after 1000 ms otherwise. Any other state, or a null player, posts
                    // nothing, which ends the polling.
                    if (state != 2) {
                        if (state == 3) {
                            if (vp.player.isPlaying()) {
                                handler.postDelayed(this, 500L)
                            } else {
                                handler.postDelayed(this, 1000L)
                            }
                        }
                    } else {
                        handler.postDelayed(this, 200L)
                    }
                }
            }
            13 -> { // DialogFragment dismiss runnable
                val dh = target as DialogFragment
                dh.c0.onDismiss(dh.k0);
            }
            14 -> {
                val vh = target as u_2

                if (vh.Q != null) {
                    vh.f()
                }

            }
            15 -> {
                val ft = target as P_2
                ft.A(true)
            }
            16 -> {
                flushPending()

            }
            17 -> { // rebuild the panel menu
                val visibleHost = target as PanelHost
                val cb = visibleHost.callback
                val menu = visibleHost.panelMenu()
                // Locking applies only when the menu implements MenuLocker; any other menu is
                // rebuilt without a lock.
                val mt: MenuLocker? = if (menu is MenuLocker) menu else null
                if (mt != null) mt.lock()
                try {
                    menu.clear()
                    // Because of short-circuiting, onPreparePanel is skipped when
                    // onCreatePanelMenu returns false. Either refusal clears the menu again, so it
                    // ends up empty rather than half built.
                    if (!cb.onCreatePanelMenu(0, menu) || !cb.onPreparePanel(0, null, menu)) {
                        menu.clear()
                    }
                } finally {
                    if (mt != null) mt.unlock()
                }
            }
            18 -> {
                val ov = target as OverlayView
                // Clearing the overlay before drawableStateChanged() means the drawable state is
                // recomputed without it.
                ov.overlay = null
                ov.drawableStateChanged()
            }
            19 -> {
                (target as Toolbar).u()
            }
            20 -> {
                forceReleaseWakeLock()
            }
            21 -> {
                cancelActiveCall()
            }
            else -> {
                while (true) {
                    val q: TaskQueue = target as TaskQueue
                    // The next task is taken while holding q's monitor, but it runs outside that
                    // lock; a null result ends the drain.
                    val task = synchronized(q) {
                        q.nextTask()
                    } ?: break
                    val taskInfo = task.taskInfo!!
                    // Timing and trace logging happen only when FINE is loggable; otherwise
                    // startNanos stays -1 and is never used.
                    val logStarted = TaskQueue.logger.isLoggable(Level.FINE)
                    val startNanos: Long

                    if (logStarted) {
                        val started = taskInfo.group.owner
                        startNanos = System.nanoTime()
                        TaskTracer.log(task, taskInfo, "starting")
                    } else {
                        startNanos = -1L
                    }

                    try {
                        TaskQueue.executeTask(q, task)
                    } catch (e: Throwable) {
                        // hand this runner back to the executor before rethrowing
                        try {
                            (q.owner.executor as ThreadPoolExecutor).execute(this)
                            throw e
                        } finally {
                            if (logStarted) {
                                val finished = taskInfo.group.owner
                                TaskTracer.log(task, taskInfo,
                                    "failed a run in " + TaskTracer.formatDuration(System.nanoTime() - startNanos))
                            }
                        }
                    }

                    if (logStarted) {
                        val finished = taskInfo.group.owner
                        TaskTracer.log(task, taskInfo,
                            "finished run in " + TaskTracer.formatDuration(System.nanoTime() - startNanos))
                    }
                }
            }

        }


    }

    private fun cancelActiveCall() {
        val holder=target as CallHolder;
        // Cancelling happens under holder.lock; a null activeCall leaves nothing to cancel.
        synchronized(holder.lock) {
            (holder.activeCall as ActiveCall?)?.cancel()
        }
    }

    private fun forceReleaseWakeLock() {
        val wl = target as WakeLockHolder
        synchronized(wl.monitor) {
            // Everything runs under wl.monitor. The first releaseAll() is tried, and only if the
            // lock is still held afterwards is count forced to 1 before a single releaseOnce().
            if (wl.isHeld) {
                Log.e("WakeLock", "${wl.tag} ** IS FORCE-RELEASED ON TIMEOUT **")
                wl.releaseAll()
                if (wl.isHeld) {
                    // ensure empty then release once to force release
                    wl.count = 1
                    wl.releaseOnce()
                }
            }
        }
    }

    /**
     * Reads and resets the target's field under its monitor, then calls liveData.f(value) after
     * the lock is released.
     */
    private fun flushPending() {
        @Suppress("UNCHECKED_CAST")
        val liveData = target as LiveData<Any?>
        var value: Any?

        synchronized(liveData.a) {
            // Consume the pending value and reset pending slot

            value = liveData.f
            liveData.f = LiveData.k
        }

        // This call runs outside the synchronized block, so it does not hold the monitor while it
        // executes.
        liveData.f(value)
    }

}
