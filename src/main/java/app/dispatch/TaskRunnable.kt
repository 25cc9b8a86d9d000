/*
 * Runs one of several deferred jobs on whatever thread executes it, with the job picked by an
 * integer selector and its inputs held in four untyped slots that each branch casts to the types
 * it needs. Branches cover Firebase app initialization, forwarding WebView client events over
 * Flutter message channels, releasing an AudioTrack, and applying GeoJSON data to a Mapbox style.
 * A GeoJSON failure in branch 10 is turned into a new instance with selector 11, which is posted
 * to a worker handler and reports a map loading error. A selector matching no listed branch also
 * takes the final branch.
 */
package app.dispatch

import webview.ReplyHandler
import webview.ReplyListener
import webview.WebViewCallback
import webview.WebViewClientBridge

import messaging.MessageChannel

import checks.Checks

import android.graphics.Canvas
import android.media.AudioTrack
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.Window
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

import com.mapbox.bindgen.Expected
import com.mapbox.bindgen.None
import com.mapbox.maps.GeoJSONSourceData
import com.mapbox.maps.MapLoadingError
import com.mapbox.maps.MapLoadingErrorType
import com.mapbox.maps.MapboxLogger
import com.mapbox.maps.MapboxStyleManager
import com.mapbox.maps.mapbox_maps.offline.OfflineController

import appinit.AppInstance
import appinit.AppOptions
import audio.AudioOutput
import audio.ReleaseNotifyTask
import config.TrackConfig
import geojson.GeoJsonUpdater
import messenger.ChannelMessenger
import playback.TrackListener
import taskwait.TaskWaiter
import tasks.CompletionSource

import io.flutter.plugins.firebase.core.FlutterFirebasePlugin
import io.sentry.ILogger
import io.sentry.IScopes
import io.sentry.SentryOptions
import io.sentry.android.core.BuildInfoProvider
import io.sentry.android.core.EnvelopeFileObserverIntegration
import io.sentry.android.core.internal.util.FirstDrawDoneListener
import io.sentry.android.core.internal.util.ScreenshotUtils

import java.util.Date
import java.util.concurrent.CountDownLatch

import org.json.JSONObject

/** Runnable that performs one of several deferred tasks, chosen by [selector]. */
class TaskRunnable : Runnable {

    /**
     * Chooses the branch in run; values 0 through 10 have their own branches, and every other
     * value, including the 11 set by the Mapbox constructor, falls to the final branch.
     */
    @JvmField
    val selector: Int

    /**
     * The four slots are unchecked: each branch casts them to its own types, so storing the wrong
     * kind of object fails with ClassCastException only when run executes.
     */
    @JvmField
    val first: Any?
    @JvmField
    val second: Any?
    @JvmField
    val third: Any?
    @JvmField
    val fourth: Any?


    constructor(first: Any?, third: Any?, fourth: Any?, second: String?, selector: Int) {
        // This overload takes the second slot as a String, after third and fourth in the parameter
        // list.
        this.selector = selector
        this.first = first
        this.third = third
        this.fourth = fourth
        this.second = second
    }
    /**
     * Same slots as the other overload, but the parameter order is first, third, second, fourth,
     * so callers must match this order.
     */
    constructor(first: Any?, third: Any?, second: Any?, fourth: Any?, selector: Int) {
        this.selector = selector
        this.first = first
        this.second = second
        this.third = third
        this.fourth = fourth
    }

    /**
     * Always builds a selector 11 task, which run handles in its final branch to send a source
     * loading error.
     */
    constructor(style: MapboxStyleManager, message: String, source: GeoJsonUpdater, timestamp: Date) {
        selector = 11
        this.first = style
        this.second = message
        this.third = source
        this.fourth = timestamp
    }

    override fun run() {
        when (selector) {
            0 -> {
                val request = third as FirebaseOptionsRequest
                val completion = fourth as CompletionSource
                // This is a reference to the shared map, so the put below changes the plugin-wide
                // table of auth domains.
                var authDomains = CorePlugin.customAuthDomains

                val plugin = first as CorePlugin

                val options: AppOptions
                val authDomain: String?

                try {
                    val apiKey = request.apiKey
                    // A missing or empty key or app id throws here; the catch below passes the
                    // exception to the completion and returns before any app is created.
                    Checks.checkNotEmpty(apiKey, "ApiKey must be set.")
                    val appId = request.appId
                    Checks.checkNotEmpty(appId, "ApplicationId must be set.")
                    val databaseUrl = request.databaseUrl
                    val messagingSenderId = request.messagingSenderId
                    val projectId = request.projectId
                    val storageBucket = request.storageBucket
                    val trackingId = request.trackingId
                    options = AppOptions(appId, apiKey, databaseUrl, trackingId, messagingSenderId, storageBucket, projectId)
                    try {
                        // Looper.prepare throws if this thread already has a looper, so the
                        // exception is swallowed and the existing looper is kept.
                        Looper.prepare()
                    } catch (ignored: Exception) {
                        // ignore, likely already prepared
                    }
                    // A null auth domain leaves the shared map unchanged for this app name.
                    authDomain = request.authDomain

                } catch (e: Exception) {
                    completion.setException(e)
                    return
                }


                val appName = second as String
                try {
                    if (authDomain != null) {
                        authDomains.put(appName, authDomain)
                    }
                    // Follow-up work runs as PluginTask selector 0 on the cached pool, and
                    // TaskWaiter.await blocks this thread until appSource completes; that task's
                    // result becomes the InitializeResponse. Any failure at any of these steps
                    // goes to the completion as an exception.
                    val app = AppInstance.initialize(plugin.context, appName, options)
                    val appSource = CompletionSource()
                    FlutterFirebasePlugin.cachedThreadPool.execute(PluginTask(plugin, app, appSource, 0))
                    completion.setResult(
                        TaskWaiter.await(
                            appSource.task
                        ) as InitializeResponse
                    )
                } catch (e2: Exception) {
                    completion.setException(e2)
                }
            }
            1 -> {
                // Branches 1 to 4 share one shape: they send client, view and the second and
                // fourth slots, in that order, on a fixed channel name, so the receiving side
                // depends on both the order and the name.
                val callback = WebViewCallback(3)
                val client = first as WebViewClientBridge
                val api = client.api
                val view = third as WebView
                val dontResend = second as Message
                val resend = fourth as Message
                val registrar = api.registrar
                val codec = registrar.codec()
                val channel = MessageChannel(registrar.messenger as ChannelMessenger, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onFormResubmission", codec, null)
                // Reply handling is set by the handler class and its integer code; branch 3 uses
                // ReplyListener and passes its arguments in the opposite order.
                channel.send(listOf(client, view, dontResend, resend), ReplyHandler(callback, 12))

            }
            2 -> {
                val callback = WebViewCallback(3)
                val client = first as WebViewClientBridge
                val api = client.api
                val view = third as WebView
                val handler = second as SslErrorHandler
                val error = fourth as SslError


                val registrar = api.registrar
                val codec = registrar.codec()
                val channel = MessageChannel(registrar.messenger as ChannelMessenger, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedSslError", codec, null)
                channel.send(listOf(client, view, handler, error), ReplyHandler(callback, 13))

            }
            3 -> {
                val callback = WebViewCallback(3)
                val client = first as WebViewClientBridge
                val api = client.api
                val view = third as WebView
                val request = second as WebResourceRequest
                val error = fourth as WebResourceError

                val registrar = api.registrar
                val codec = registrar.codec()
                val channel = MessageChannel(registrar.messenger as ChannelMessenger, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedRequestError", codec, null)

                channel.send(listOf(client, view, request, error), ReplyListener(4, callback))

            }
            4 -> {
                val callback = WebViewCallback(3)
                val client = first as WebViewClientBridge
                val api = client.api
                val view = third as WebView
                val request = second as WebResourceRequest
                val response = fourth as WebResourceResponse

                val registrar = api.registrar
                val codec = registrar.codec()
                val channel = MessageChannel(registrar.messenger as ChannelMessenger, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedHttpError", codec, null)
                channel.send(listOf(client, view, request, response), ReplyHandler(callback, 2))

            }

            // Arguments are cast from the fourth, first, second and third slots in that order.
            5 -> OfflineController.g(fourth as OfflineController, first as (String) -> Unit, second as String, third as Expected<String, String>)


            6 -> {
                val out = first as AudioTrack
                val handler = second as Handler
                val listener = third as TrackListener?
                val config = fourth as TrackConfig?

                try {
                    // The finally block still runs if flush or release throws, so the listener
                    // notice and the counter decrement are not skipped.
                    out.flush()
                    out.release()
                } finally {
                    // The release notice goes to the listener only when there is a listener and
                    // the handler's looper thread is still alive; otherwise it is dropped.
                    if (listener != null && handler.looper.thread.isAlive)
                        handler.post(ReleaseNotifyTask(0, listener, config))
                    synchronized(AudioOutput.releaseLock) {
                        // The decrement happens under releaseLock, so only the last pending
                        // release reaches zero. For example, with two pending releases the first
                        // leaves the count at 1 and the second reaches 0, shutting down the
                        // executor and clearing the shared field.
                        if (--AudioOutput.pendingReleaseCount == 0) {
                            AudioOutput.releaseExecutor.shutdown()
                            AudioOutput.releaseExecutor = null
                        }
                    }
                }
            }

            7 -> {

                // Arguments are cast from the first, third, fourth and second slots in that order.
                EnvelopeFileObserverIntegration.a(
                    first as EnvelopeFileObserverIntegration,
                    third as IScopes,
                    fourth as SentryOptions,
                    second as String
                )
            }

            // Arguments are cast from the first, third, second and fourth slots, the same order
            // used by branch 9 below.
            8 -> FirstDrawDoneListener.b(
                first as Window,
                third as Window.Callback,
                second as Runnable,
                fourth as BuildInfoProvider
            )

            9 ->

                ScreenshotUtils.a(
                    first as View,
                    third as Canvas,
                    second as ILogger,
                    fourth as CountDownLatch
                )

            10 -> {
                val styleManager = first as MapboxStyleManager
                val source = third as GeoJsonUpdater
                val dataId = second as String
                val geoJson = fourth as GeoJSONSourceData
                // result stays null when the call throws, so the check below treats either an
                // error result or a caught throwable as a failure.
                var result: Expected<String, None>? = null
                var throwable: Throwable? = null
                try {
                    result = styleManager.setStyleGeoJSONSourceData(source.sourceId, dataId, geoJson)
                } catch (t: Throwable) {
                    throwable = t
                }

                // The message uses the returned error when there is one and the exception's
                // message otherwise. For example, an error result "x" gives
                // "setStyleGeoJSONSourceData error: x".
                if (result?.isError == true || throwable != null) {
                    val errorJSON = JSONObject()
                    errorJSON.put("dataId", dataId)
                    errorJSON.put(
                        "message",
                        "setStyleGeoJSONSourceData error: ${
                            result?.error ?: throwable?.message
                        }"
                    )
                    val json = errorJSON.toString()
                    val time = Date()
                    MapboxLogger.logE("GeoJsonSource", json)
                    // The time of the failure is captured before posting, so the selector 11 task
                    // reports when the error happened rather than when the worker runs it.
                    source.workerHandler.value.post(TaskRunnable(styleManager, json, source, time))
                }
            }
            else -> {
                // Reached with selector 11 from the Mapbox constructor, and also with any selector
                // not listed above, which then casts its slots as these types.
                val sm = first as MapboxStyleManager
                val message = second as String
                val source = third as GeoJsonUpdater
                val time = fourth as Date

                // The error is typed as a source error and carries the updater's source id, so
                // listeners can tell which source failed.
                sm.mapLoadingErrorDelegate.sendMapLoadingError(MapLoadingError(
                    MapLoadingErrorType.SOURCE,
                    message,
                    source.sourceId,
                    null,
                    time)
                )
            }
        }
    }
}
