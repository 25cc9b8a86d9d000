/*
 * A single Runnable that carries an integer kind and a target object, and whose run() picks one of
 * many small deferred jobs by that kind. Each job casts target to the type it expects and works
 * only through that object's fields and methods, so any state it touches lives in the target.
 * Several jobs lock on a monitor the target owns. A kind outside 0 to 28 does nothing.
 */
package tasks

import android.app.Activity
import android.content.SharedPreferences
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.os.Build
import android.os.HandlerThread
import android.os.Trace
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import bus.PublishedEvent
import callbacks.DispatchCallback
import channels.Codec
import com.google.firebase.messaging.FirebaseMessaging
import com.mapbox.maps.NativeMapImpl
import com.mapbox.maps.renderer.FpsManager
import common.SharedDelegate
import compat.ActivityRecreation
import compat.RecreationCallbacks
import connectivity.ConnectivityQuery
import control.Controller
import dispatch.PostedTask
import emojifont.FontMetadataLoader
import engine.EngineHolder
import events.EventAction
import events.EventDispatcher
import execution.TaskQueue
import fonts.TypefaceSupport
import host.HostActivity
import host.PendingRunner
import io.sentry.android.core.internal.modules.AssetsModulesLoader
import io.sentry.android.replay.ReplayIntegration
import io.sentry.android.replay.RootViewsSpy
import io.sentry.logger.LoggerBatchProcessor
import metadata.MetadataReader
import network.NetworkTypes
import prefs.PreferenceQueue
import queued.QueuedTask
import queueing.DeferredQueue
import render.FrameTracker
import render.RenderState
import scheduling.WorkScheduler
import shared.AutoInitHandler
import shared.BasicChannel
import shared.ServiceRequest
import sync.CountingLatch
import ui.HandlerHost
import util.Helpers
import webview.InstanceManager
import webview.PigeonApi
import webview.RemovedIdentifier
import widgets.LayoutView
import java.lang.ref.WeakReference
import java.nio.MappedByteBuffer
import java.util.ArrayDeque

/**
 * The kind is only checked when run() executes, so a target of the wrong type fails there with a
 * ClassCastException, not at construction.
 */
class TaskRunnable(@JvmField val kind: Int, @JvmField val target: Any?) : Runnable {

    /**
     * Only the entry is stored as target, paired with kind 1, whose branch reads the entry's key
     * as an AutoInitHandler.
     */
    constructor(entry: Map.Entry<*, *>, event: PublishedEvent) : this(1, entry)

    /**
     * Rewrites the whole deque as one string under the queue's key, each element followed by the
     * separator, so ["a","b"] with "," is stored as "a,b," and an empty deque stores an empty
     * string.
     */
    private fun persistQueue() {
        val queue = target as PreferenceQueue
        // Holding the deque's monitor keeps other code that locks on it from changing the items
        // during the join.
        synchronized(queue.items as ArrayDeque<*>) {
            val editor = (queue.preferences as SharedPreferences).edit()
            val key = queue.key as String
            val builder = StringBuilder()
            // Join all entries, each followed by the separator.
            @Suppress("UNCHECKED_CAST")
            for (entry in queue.items as ArrayDeque<String>) {
                builder.append(entry)
                builder.append(queue.separator as String)
            }
            // commit() writes synchronously on the calling thread; its boolean result is dropped.
            editor.putString(key, builder.toString()).commit()
        }
    }

    /**
     * Decrements the latch once under its lock and does nothing after it is done. With remaining 2
     * it drops to 1 and returns, with 1 it reaches 0 and complete() runs, and with 0 it becomes -1
     * and an IllegalStateException is stored as the failure without completing.
     */
    private fun countDown() {
        val latch = target as CountingLatch
        synchronized(latch.lock) {
            if (!latch.done) {
                val remaining = --latch.remaining
                if (remaining > 0L) {
                    return
                }
                if (remaining < 0L) {
                    val error = IllegalStateException()
                    // Re-entering the same monitor is allowed by the JVM, so this nested block
                    // does not block itself.
                    synchronized(latch.lock) {
                        latch.failure = error
                    }
                    return
                }
                latch.complete()
            }
        }
    }

    override fun run() {
        when (kind) {
            0 -> (target as PendingCounter).pending--
            1 -> {
                // The FirebaseMessaging call happens only while the handler's autoInit reports
                // enabled.
                val autoInit = ((target as Map.Entry<*, *>).key as AutoInitHandler).autoInit
                if (autoInit.isEnabled()) {
                    (autoInit.messaging as FirebaseMessaging).k()
                }
            }
            2 -> {
                val handlerHost = target as HandlerHost
                // A null token removes every pending callback and message, so nothing already
                // posted runs after the queue is cleared and both members are disposed.
                handlerHost.handler.removeCallbacksAndMessages(null)
                handlerHost.queued.clear()
                handlerHost.dispose(handlerHost.primary)
                handlerHost.dispose(handlerHost.secondary)
            }
            3 -> {
                val manager = target as InstanceManager
                // Nothing runs once the manager is stopped, and the cleanup is then not
                // rescheduled either.
                if (!manager.stopped) {
                    // Drain collected references and ask the Dart side to drop its strong references.
                    while (true) {
                        // poll() returns null when no more collected references are queued, which
                        // ends the loop.
                        val reference = manager.referenceQueue.poll() as WeakReference<*>? ?: break
                        val identifier =
                            kotlin.jvm.internal.t_2.a(manager.weakToIdentifier).remove(reference) as Long?
                        if (identifier != null) {
                            manager.weakInstances.remove(identifier)
                            manager.strongInstances.remove(identifier)
                            val listener = manager.finalizationListener
                            val removed = RemovedIdentifier(identifier)
                            val api = listener.owner as PigeonApi
                            val codec = PigeonApi.codec.value as Codec
                            BasicChannel(
                                api.messenger,
                                "dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference",
                                codec, null
                            ).send(Helpers.listOfArgs(identifier), DispatchCallback(12, removed))
                        }
                    }
                    // Re-posting the cleanup runnable after cleanupDelay repeats this sweep until
                    // the manager is stopped.
                    manager.handler.postDelayed(manager.cleanupRunnable, manager.cleanupDelay)
                }
            }
            4 -> {
                val loader = target as FontMetadataLoader
                synchronized(loader.lock) {
                    // With no callback registered there is no one to notify, so the font is not
                    // fetched at all.
                    if (loader.callback == null) {
                        return
                    }
                }
                // The labeled block yields the Throwable to report; the success path instead
                // returns from run() itself and skips the failure handling below.
                val failure: Throwable = run load@{
                    val info = try {
                        val fetched = loader.fetchFont()
                        if (fetched.resultCode == 2) {
                            synchronized(loader.lock) {}
                        }
                        fetched
                    } catch (t: Throwable) {
                        return@load t
                    }
                    val resultCode = info.resultCode
                    // Only result code 0 builds the repository; any other code becomes an error
                    // whose message includes it, such as "fetchFonts result is not OK. (1)" for
                    // code 1.
                    if (resultCode == 0) {
                        try {
                            val repo = try {
                                // Every beginSection is matched by an endSection on both the
                                // normal and the throwing paths, so the trace sections stay
                                // balanced.
                                Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                                Trace.beginSection(
                                    com.facebook.imagepipeline.nativecode.b_2.p("TypefaceCompat.createFromFontInfo")
                                )
                                val typeface: Typeface? = try {
                                    TypefaceSupport.impl.h(loader.context, arrayOf(info), 0)
                                } finally {
                                    Trace.endSection()
                                }
                                val buffer: MappedByteBuffer? = Helpers.mapFontFile(loader.context, info.uri)
                                // A missing mapped buffer or typeface becomes a RuntimeException,
                                // which is reported through onFailed.
                                if (buffer == null || typeface == null) {
                                    throw RuntimeException("Unable to open file.")
                                }
                                val created = try {
                                    Trace.beginSection("EmojiCompat.MetadataRepo.create")
                                    BasicChannel(typeface, MetadataReader.read(buffer))
                                } catch (t: Throwable) {
                                    Trace.endSection()
                                    throw t
                                }
                                Trace.endSection()
                                created
                            } catch (t: Throwable) {
                                Trace.endSection()
                                throw t
                            }
                            Trace.endSection()
                            // The callback is read again under the lock because it may have been
                            // cleared since the check above; the safe call skips a null one.
                            synchronized(loader.lock) {
                                loader.callback?.onLoaded(repo)
                            }
                            loader.cleanUp()
                            return
                        } catch (t: Throwable) {
                            t
                        }
                    } else {
                        RuntimeException("fetchFonts result is not OK. ($resultCode)")
                    }
                }
                // Errors from fetching, from building the repository and from a non-zero code all
                // arrive here, go to onFailed, and are followed by the same cleanUp as success.
                synchronized(loader.lock) {
                    loader.callback?.onFailed(failure)
                }
                loader.cleanUp()
            }
            5 -> {
                val scheduler = target as WorkScheduler
                // Only enqueues the work; it runs when the scheduler's queue processes the
                // callback.
                val callback = DispatchCallback(21, scheduler)
                (scheduler.queue as TaskQueue).enqueue(callback)
            }
            6 -> (target as LayoutView).requestLayout()
            7 -> persistQueue()
            8 -> {
                val request = target as ServiceRequest
                Log.w(
                    "FirebaseMessaging",
                    "Service took too long to process intent: " + request.intent.getAction() + " finishing."
                )
                // Completing with null releases whatever waits on this request even though the
                // intent was not finished in time.
                request.completion.complete(null)
            }
            9 -> {
                val owner = target as ProcessLifecycleOwner
                val resumed = owner.resumedCounter
                val registry = owner.registry
                // ON_PAUSE is sent only when no activity is resumed; ON_STOP also needs zero
                // started activities and a pause already sent, so stop never comes before pause.
                // With resumed 0 and started 1, only ON_PAUSE is sent.
                if (resumed == 0) {
                    owner.pauseSent = true
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                }
                if (owner.startedCounter == 0 && owner.pauseSent) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
                    owner.stopSent = true
                }
            }
            10 -> while (true) {
                val queue = target as DeferredQueue
                val pending = queue.pendingTasks
                // A non-null blocker halts draining and leaves the remaining tasks queued for a
                // later run.
                if (pending.isEmpty() || queue.blocker != null) {
                    return
                }
                (pending[0] as QueuedTask).action.run()
                // The head is removed only after its action returns, so an action that throws
                // stays at the front of the list.
                pending.removeAt(0)
            }
            11 -> NativeMapImpl.a(target as NativeMapImpl)
            12 -> FpsManager.a(target as FpsManager)
            13 -> {
                val runner = target as PendingRunner
                val pending = runner.pendingRunnable
                if (pending != null) {
                    pending.run()
                    // Clearing after the run means the pending runnable runs at most once per
                    // assignment; a null runnable makes this a no-op.
                    runner.pendingRunnable = null
                }
            }
            14 -> HostActivity.runDeferred(target as HostActivity)
            15 -> {
                val query = target as ConnectivityQuery
                val result = query.result
                val connectivityManager = query.monitor.manager as ConnectivityManager
                // Calls result.success once with the description of the active network's
                // capabilities.
                result.success(
                    NetworkTypes.describe(
                        connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork())
                    )
                )
            }
            16 -> {
                val dispatcher = target as EventDispatcher
                // Sends the event stamped with the dispatcher's current event time, then flushes
                // the listeners so the queued notifications are delivered.
                dispatcher.sendEvent(dispatcher.eventTime(), 1028, EventAction(18))
                dispatcher.listeners.flush()
            }
            17 -> {
                val tracker = target as FrameTracker
                // Request a reset after five minutes.
                if (tracker.idleTime >= 300000L) {
                    (tracker.owner.target as RenderState).resetRequested = true
                    tracker.idleTime = 0L
                }
            }
            18 -> (target as io.flutter.plugin.platform.q_2).e(false)
            19 -> AssetsModulesLoader.a(target as AssetsModulesLoader)
            20 -> ReplayIntegration.c(target as ReplayIntegration)
            21 -> RootViewsSpy.Companion.a(target as RootViewsSpy)
            22 -> LoggerBatchProcessor.a(target as LoggerBatchProcessor)
            23 -> (target as SharedDelegate).execute()
            24 -> countDown()
            25 -> (target as EngineHolder).loader.jni.prefetchDefaultFontManager()
            // quit() stops the thread's looper without handling messages still in its queue.
            26 -> (target as HandlerThread).quit()
            27 -> (target as Controller).refresh()
            28 -> {
                val activity = target as Activity
                // A finishing activity is left alone.
                if (!activity.isFinishing()) {
                    val sdk = Build.VERSION.SDK_INT
                    if (sdk >= 28) {
                        activity.recreate()
                    } else {
                        // Below API 28, the relaunch path is tried only when a stop method was
                        // found and, on API 26 or 27, the relaunch method was also found. For
                        // example, API 26 with no relaunch method goes straight to recreate().
                        val isOreo = sdk == 26 || sdk == 27
                        val relaunch = ActivityRecreation.relaunchMethod
                        // Before P, try to relaunch through the activity thread; any failure falls back to recreate().
                        if ((!isOreo || relaunch != null) &&
                            (ActivityRecreation.stopMethod != null || ActivityRecreation.legacyStopMethod != null)
                        ) {
                            val recreated = run attempt@{
                                try {
                                    // A missing token or main thread yields false, which falls
                                    // back to a plain recreate().
                                    val token = ActivityRecreation.tokenField.get(activity) ?: return@attempt false
                                    val thread = ActivityRecreation.mainThreadField.get(activity) ?: return@attempt false
                                    val application = activity.application
                                    val callbacks = RecreationCallbacks(activity)
                                    // The callbacks are registered before relaunching, and their
                                    // removal is posted on both the success and the throwing paths
                                    // so they do not stay registered.
                                    application.registerActivityLifecycleCallbacks(callbacks)
                                    val handler = ActivityRecreation.mainHandler
                                    // Posted on the main handler, this task runs after the current
                                    // message has finished, not inline.
                                    handler.post(PostedTask(21, callbacks, token))
                                    try {
                                        if (isOreo) {
                                            // Reflective call on the main thread object with the
                                            // token and nine further arguments, used only on API
                                            // 26 and 27.
                                            relaunch!!.invoke(
                                                thread, token, null, null, 0, false, null, null, false, false
                                            )
                                        } else {
                                            activity.recreate()
                                        }
                                    } catch (t: Throwable) {
                                        handler.post(PostedTask(22, application, callbacks))
                                        throw t
                                    }
                                    handler.post(PostedTask(22, application, callbacks))
                                    true
                                } catch (t: Throwable) {
                                    // Any Throwable, including reflection errors, gives false, and
                                    // execution falls through to the plain recreate() below.
                                    false
                                }
                            }
                            if (recreated) {
                                return
                            }
                        }
                        activity.recreate()
                    }
                }
            }
            else -> {}
        }
    }
}
