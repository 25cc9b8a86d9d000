/*
 * Collects unrelated Android helpers around an abstract bitmap-decoder base. The base class checks
 * its arguments in its constructor and provides a client factory that casts its listeners and
 * forwards them to buildClient. The companion object holds static helpers that work on their own:
 * they parse audio settings from a channel call, convert colors to and from rgba text, pick map
 * puck images, change text case, check display and sticker-provider capabilities, register plugins
 * by reflection, turn exceptions into lists, and connect WebView message channels. None of these
 * helpers calls another, so they can be used in any order.
 */
package app.support

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.hardware.display.DisplayManager
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.util.Log
import android.view.Display
import audio.AudioContextConfig
import builders.ConfiguredOptions
import builders.OptionsBuilder
import channels.ChannelCall
import channels.ChannelCodec
import channels.ChannelMessenger
import com.facebook.imagepipeline.platform.PreverificationHelper
import com.mapbox.maps.ImageHolder
import coreutils.ExceptionHelper
import engine.EngineHost
import gmsapi.ConnectionCallbackHandler
import gmsapi.ConnectionFailureHandler
import gmsapi.RemoteApiClient
import gmsclient.ClientSettingsInfo
import gmsinternal.ConnectionListener
import imagebuffers.DecodeBufferPool
import imagedecoding.BitmapDecoder
import imagepool.BitmapPoolBase
import imagepool.BucketBitmapPool
import io.flutter.plugins.GeneratedPluginRegistrant
import io.sentry.ISentryLifecycleToken
import java.io.Serializable
import java.lang.reflect.Field
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale
import java.util.Objects
import java.util.regex.Matcher
import java.util.regex.Pattern
import locationcomponent.LocationComponentApi
import mapdelegate.PluginHost
import mapplugin.MapPluginInstance
import mapplugin.PuckImageSet
import messaging.ApiMessageChannel
import pigeon.ChannelError
import registrar.ProxyRegistrar
import style.IconTextFitMode
import webview.WebViewApi
import webview.WebViewCodec
import webview.WebViewMessageHandler

/**
 * Base for bitmap decoders whose buildClient throws unless a subclass overrides it, so
 * createClient works only on subclasses that do.
 */
abstract class AppHelpers : BitmapDecoder {
    /**
     * Checks its arguments and keeps nothing: on API 26 and above it builds a
     * PreverificationHelper, and a BucketBitmapPool must come with non-null decodeBuffers or
     * requireNonNull throws NullPointerException.
     */
    constructor(bitmapPool: BitmapPoolBase?, decodeBuffers: DecodeBufferPool?) {
        if (Build.VERSION.SDK_INT >= 26) {
            PreverificationHelper()
        }
        // A null bitmapPool fails this type check, so a null pool, like any pool that is not a
        // bucket pool, accepts null decodeBuffers.
        if (bitmapPool is BucketBitmapPool) {
            Objects.requireNonNull(decodeBuffers)
        }
    }

    /**
     * Runs neither the SDK step nor the buffer check of the other constructor.
     */
    constructor()

    /**
     * Casts both handlers to ConnectionListener before delegating: a non-null handler that does
     * not implement it throws ClassCastException before buildClient runs, while nulls pass through
     * as null because the cast target is nullable.
     */
    open fun createClient(
        context: Context?,
        looper: Looper?,
        settings: ClientSettingsInfo?,
        extra: Any?,
        connectionCallbacks: ConnectionCallbackHandler?,
        connectionFailedListener: ConnectionFailureHandler?
    ): RemoteApiClient {
        return this.buildClient(
            context,
            looper,
            settings,
            extra,
            connectionCallbacks as ConnectionListener?,
            connectionFailedListener as ConnectionListener?
        )
    }

    /**
     * Throws UnsupportedOperationException by default, so createClient fails unless a subclass
     * overrides this method.
     */
    open fun buildClient(
        context: Context?,
        looper: Looper?,
        settings: ClientSettingsInfo?,
        extra: Any?,
        connectionCallbacks: ConnectionListener?,
        connectionFailedListener: ConnectionListener?
    ): RemoteApiClient {
        throw UnsupportedOperationException("buildClient must be implemented")
    }

    companion object {
        @JvmField
        var firstCachedField: Field? = null

        @JvmField
        var firstFieldFetched: Boolean = false

        @JvmField
        var cachedClass: Class<*>? = null

        @JvmField
        var classFetched: Boolean = false

        @JvmField
        var secondCachedField: Field? = null

        @JvmField
        var secondFieldFetched: Boolean = false

        @JvmField
        var thirdCachedField: Field? = null

        @JvmField
        var thirdFieldFetched: Boolean = false

        /**
         * Reads six named arguments in order: speakerphone, stayAwake, contentType, usageType,
         * audioFocus, audioMode. The first one that is absent or null throws IllegalStateException
         * naming that key. A value of the wrong type fails the cast with ClassCastException
         * instead.
         */
        @JvmStatic
        fun readAudioConfig(arguments: ChannelCall): AudioContextConfig {
            val isSpeakerphoneOn: Boolean = arguments.argument("isSpeakerphoneOn") as Boolean?
                ?: throw IllegalStateException("isSpeakerphoneOn is required")

            val stayAwake: Boolean = arguments.argument("stayAwake") as Boolean?
                ?: throw IllegalStateException("stayAwake is required")

            val mAudioContentType: Int = arguments.argument("contentType") as Int?
                ?: throw IllegalStateException("contentType is required")

            val mAudioUsageType: Int = arguments.argument("usageType") as Int?
                ?: throw IllegalStateException("usageType is required")

            val audioFocus: Int = arguments.argument("audioFocus") as Int?
                ?: throw IllegalStateException("audioFocus is required")

            val mAudioMode: Int = arguments.argument("audioMode") as Int?
                ?: throw IllegalStateException("audioMode is required")

            // The constructor takes the four Int values first and the two Booleans last, an order
            // that differs from the order in which they were read, so keep the positions aligned
            // when adding fields.
            return AudioContextConfig(
                mAudioContentType,
                mAudioUsageType,
                audioFocus,
                mAudioMode,
                isSpeakerphoneOn,
                stayAwake
            )
        }

        /**
         * The lambda gets a fresh builder and the result of build() is returned, so all
         * configuration has to happen inside the lambda, because the builder is not reachable
         * afterwards.
         */
        @JvmStatic
        fun buildWith(function: (OptionsBuilder) -> Unit): ConfiguredOptions {
            val builder = OptionsBuilder()
            function(builder)

            return builder.build()
        }

        /**
         * Splits an ARGB int into bytes; masking with 255 after the arithmetic shift keeps colors
         * with alpha of 128 or more (negative ints) correct. Example: 0x80FF0000 gives red 255,
         * green 0, blue 0 and alpha 128/255, so it returns "rgba(255, 0, 0, 0.50196078)".
         */
        @JvmStatic
        fun colorToRgbaString(color: Int): String {
            // A US number format keeps '.' as the decimal separator on any device locale, and the
            // '#' pattern drops trailing zeros, so alpha 255 prints "1" and alpha 0 prints "0".
            val decimalFormat = NumberFormat.getNumberInstance(Locale.US) as DecimalFormat
            decimalFormat.applyPattern("#.########")
            return String.format(
                Locale.US,
                "rgba(%d, %d, %d, %s)",
                color shr 16 and 255,
                color shr 8 and 255,
                color and 255,
                decimalFormat.format((color shr 24 and 255).toDouble() / 255.0)
            )
        }

        @JvmStatic
        fun createLocationIcons(showBearing: Boolean): PuckImageSet {
            // Fills the puck image set from fixed drawable ids; showBearing changes only the
            // second and third images, and one id appears in the third slot with bearing and in
            // the second slot without it.
            return PuckImageSet(
                ImageHolder.from(2131165316),
                if (showBearing) ImageHolder.from(2131165315) else ImageHolder.from(2131165320),
                if (showBearing) ImageHolder.from(2131165320) else ImageHolder.from(2131165317),
                24
            )
        }

        /**
         * Uses equals, not identity: it returns true only when cameraCurrentValue equals
         * startValue and every element of values equals startValue as well, so an empty values
         * array with a matching current value returns true.
         */
        @JvmStatic
        fun valuesMatchStart(cameraCurrentValue: Serializable, startValue: Any, values: Array<Any>): Boolean {
            if (cameraCurrentValue == startValue) {
                for (endValue in values) {
                    if (startValue != endValue) {
                        return false
                    }
                }

                return true
            } else {
                return false
            }
        }

        // Closes the token; a failure while closing is attached to the given cause.
        @JvmStatic
        fun closeLifecycleToken(token: ISentryLifecycleToken?, cause: Throwable?) {
            // A null token does nothing. With no cause, an exception thrown by close reaches the
            // caller. With a cause, that exception is added to the cause as suppressed and not
            // rethrown.
            if (token != null) {
                if (cause == null) {
                    token.close()
                    return
                }
                try {
                    token.close()
                } catch (closeException: Throwable) {
                    ExceptionHelper.addSuppressed(cause, closeException)
                }
            }
        }

        @JvmStatic
        fun getLocationComponentPlugin(pluginHost: PluginHost): LocationComponentApi {
            // The !! throws NullPointerException when no plugin is registered under this id, and
            // the cast throws ClassCastException when the registered plugin is of another type.
            val plugin: MapPluginInstance? = pluginHost.getPlugin("MAPBOX_LOCATION_COMPONENT_PLUGIN_ID")
            return plugin!! as LocationComponentApi
        }

        /**
         * Inserts an underscore before each uppercase letter that has a character before it, joins
         * words split by single spaces, then uppercases the result. Example: "myFieldName" gives
         * "my_Field_Name" and then "MY_FIELD_NAME". Because each match uses up its first
         * character, runs of capitals split only in pairs: "ABC" gives "A_BC".
         */
        @JvmStatic
        fun toUpperSnakeCase(text: String): String {
            var textCopy = text
            val pattern = Pattern.compile("(.)(\\p{Upper})")
            textCopy = pattern.matcher(textCopy).replaceAll("$1_$2")
            // Matches consume both neighbours of a space, so in "a b c" only the first space is
            // replaced, giving "a_b c" before uppercasing.
            val secondPattern = Pattern.compile("(.) (.)")
            textCopy = secondPattern.matcher(textCopy).replaceAll("$1_$2")

            // The root locale keeps uppercasing free of locale rules, such as the Turkish dotted
            // i, so the result does not depend on device settings.
            val locale = Locale.ROOT

            textCopy = textCopy.uppercase(locale)
            return textCopy
        }

        @JvmStatic
        fun parseIconTextFit(value: String): IconTextFitMode {
            // The match is exact and case-sensitive, so "both" or " BOTH" falls through to the
            // RuntimeException.
            return when (value) {
                "BOTH" -> IconTextFitMode.BOTH
                "HEIGHT" -> IconTextFitMode.HEIGHT
                "WIDTH" -> IconTextFitMode.WIDTH
                "NONE" -> IconTextFitMode.NONE
                else -> throw RuntimeException("IconTextFit.valueOf does not support [$value]")
            }
        }

        /**
         * Accepts "rgb(" or "rgba(" followed by three unsigned numbers and an optional fourth.
         * Whitespace is allowed, and the comma before the fourth number is optional. Decimal
         * channel values are truncated, so "12.9" gives 12. Text that does not match is logged and
         * gives null, not an exception.
         */
        @JvmStatic
        fun parseRgbaColor(value: String): Int? {
            val re = Pattern.compile("rgba?\\s*\\(\\s*(\\d+\\.?\\d*)\\s*,\\s*(\\d+\\.?\\d*)\\s*,\\s*(\\d+\\.?\\d*)\\s*,?\\s*(\\d+\\.?\\d*)?\\s*\\)")
            val m: Matcher = re.matcher(value)
            // The pattern always has four groups, so after a successful match only the optional
            // alpha group can be null.
            if (m.matches() && m.groupCount() == 4) {
                val strAlpha: String? = m.group(4)
                // Alpha is a 0–1 fraction scaled to 0–255 with rounding: "0.5" gives 0.5*255+0.5 =
                // 128.0, so alpha is 128, and a missing alpha counts as 1.0, giving 255.
                val alpha: Int = ((if (strAlpha != null) strAlpha.toFloat() else 1.0f) * 255.0f + 0.5f).toInt()
                return Color.argb(alpha, m.group(1)!!.toFloat().toInt(), m.group(2)!!.toFloat().toInt(), m.group(3)!!.toFloat().toInt())
            } else {
                Log.e("ColorUtils", "Not a valid rgb/rgba value")
                return null
            }
        }

        @JvmStatic
        fun isHdrSupported(currentContext: Context): Boolean {
            // The "display" service name and display id 0 (the default display) are used, and a
            // missing manager or display leads straight to the false result.
            val displayManager = currentContext.getSystemService("display") as DisplayManager?
            val display: Display? = displayManager?.getDisplay(0)

            // Returns true only when the display reports HDR and lists type 1 among its supported
            // HDR types; in every other case the result is false.
            if (display != null && display.isHdr) {
                val supportedHdrTypes = display.hdrCapabilities.supportedHdrTypes

                for (type in supportedHdrTypes) {
                    // HDR type 1 is Dolby Vision
                    if (type == 1) {
                        val dolbyVisionSupported = true
                        return dolbyVisionSupported
                    }
                }
            }

            val dolbyVisionSupported = false
            return dolbyVisionSupported
        }

        // Returns true when the target app is missing or disabled.
        @JvmStatic
        fun isStickerWhitelisted(context: Context, identifier: String?, packageName: String): Boolean {
            val packageManager = context.packageManager
            // getApplicationInfo throws NameNotFoundException for a package that is not installed,
            // and both that case and a disabled app count as not installed here.
            val isAppInstalled = try {
                packageManager.getApplicationInfo(packageName, 0)?.enabled ?: false
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }

            if (!isAppInstalled) return true

            // The provider authority is built from the target package name; if no provider
            // resolves for it, the method returns false without running a query.
            val authority = packageName + ".provider.sticker_whitelist_check"
            val providerInfo = packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)
            if (providerInfo == null) return false

            // The query passes this app's own sticker provider authority and the identifier; a
            // null identifier goes through appendQueryParameter unchanged.
            val uri = Uri.Builder()
                .scheme("content")
                .authority(authority)
                .appendPath("is_whitelisted")
                .appendQueryParameter("authority", context.packageName + ".stickercontentprovider")
                .appendQueryParameter("identifier", identifier)
                .build()

            // use closes the cursor on every path. An empty cursor gives false, a missing "result"
            // column makes getColumnIndexOrThrow throw, and only a value of exactly 1 gives true.
            // A null cursor falls through to the false below.
            context.contentResolver.query(uri, null, null, null, null)?.use {
                if (!it.moveToFirst()) return false
                return it.getInt(it.getColumnIndexOrThrow("result")) == 1
            }
            return false
        }

        @JvmStatic
        fun registerGeneratedPlugins(flutterEngine: EngineHost?) {
            // Looks up the static registerWith(EngineHost) by reflection and invokes it with a
            // null receiver; any Exception, including a missing method or a failure inside
            // registerWith, is only logged, while Errors still propagate.
            try {
                GeneratedPluginRegistrant::class.java
                    .getDeclaredMethod("registerWith", EngineHost::class.java)
                    .invoke(null, flutterEngine)
            } catch (e: Exception) {
                Log.e("GeneratedPluginsRegister", "Tried to automatically register plugins with FlutterEngine ($flutterEngine) but could not find or invoke the GeneratedPluginRegistrant.")
                Log.e("GeneratedPluginsRegister", "Received exception while registering", e)
            }
        }

        /**
         * Always returns three entries. A ChannelError gives its code, its message and null. Any
         * other throwable gives its toString, its simple class name, and a line holding the cause
         * and the full stack trace.
         */
        @JvmStatic
        fun toExceptionDetails(throwable: Throwable): ArrayList<Any?> {
            val details = ArrayList<Any?>(3)
            if (throwable !is ChannelError) {
                details.add(throwable.toString())
                details.add(throwable.javaClass.simpleName)
                details.add("Cause: " + throwable.cause + ", Stacktrace: " + Log.getStackTraceString(throwable))
            } else {
                val platformException = throwable as ChannelError
                details.add(platformException.code)
                details.add(platformException.message)
                details.add(null)
            }

            return details
        }

        /**
         * For each of 23 WebView channel names, builds a channel with the shared codec and
         * installs a WebViewMessageHandler for the api. The handlers differ only by their integer
         * selector, 0 through 22, each used once. With a null api, every channel gets a null
         * handler instead.
         */
        @JvmStatic
        fun setUpWebViewMessageChannels(binaryMessenger: ChannelMessenger, api: WebViewApi?) {
            val registrar: ProxyRegistrar? = api?.registrar
            // The registrar's codec is used when the api has one; otherwise a new WebViewCodec(0)
            // is created, and every channel below shares whichever codec was chosen.
            val codec: ChannelCodec = if (registrar != null) {
                registrar.getCodec()
            } else {
                WebViewCodec(0)
            }

            // Each channel name is a fixed string that has to match the name used on the other end
            // exactly, so renaming one breaks that pairing.
            val channel_defaultConstructor = ApiMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.pigeon_defaultConstructor", codec, null)
            if (api != null) {
                // Selectors do not follow channel order, so the number next to each name has to
                // stay with that name when channels are added or moved.
                channel_defaultConstructor.setMessageHandler(WebViewMessageHandler(api, 0))
            } else {
                channel_defaultConstructor.setMessageHandler(null)
            }

            val channel_settings = ApiMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.settings", codec, null)
            if (api != null) {
                channel_settings.setMessageHandler(WebViewMessageHandler(api, 2))
            } else {
                channel_settings.setMessageHandler(null)
            }

            val channel_loadData = ApiMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.loadData", codec, null)
            if (api != null) {
                channel_loadData.setMessageHandler(WebViewMessageHandler(api, 6))
            } else {
                channel_loadData.setMessageHandler(null)
            }

            val channel_loadDataWithBaseUrl = ApiMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.loadDataWithBaseUrl", codec, null)
            if (api != null) {
                channel_loadDataWithBaseUrl.setMessageHandler(WebViewMessageHandler(api, 7))
            } else {
                channel_loadDataWithBaseUrl.setMessageHandler(null)
            }

            val channel_loadUrl = ApiMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.loadUrl", codec, null)
            if (api != null) {
                channel_loadUrl.setMessageHandler(WebViewMessageHandler(api, 8))
            } else {
                channel_loadUrl.setMessageHandler(null)
            }

            val channel_postUrl = ApiMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.postUrl", codec, null)
            if (api != null) {
                channel_postUrl.setMessageHandler(WebViewMessageHandler(api, 9))
            } else {
                channel_postUrl.setMessageHandler(null)
            }

            val channel_getUrl = ApiMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.getUrl", codec, null)
            if (api != null) {
                channel_getUrl.setMessageHandler(WebViewMessageHandler(api, 10))
            } else {
                channel_getUrl.setMessageHandler(null)
            }

            val channel_canGoBack = ApiMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.canGoBack", codec, null)
            if (api != null) {
                channel_canGoBack.setMessageHandler(WebViewMessageHandler(api, 12))
            } else {
                channel_canGoBack.setMessageHandler(null)
            }

            val channel_canGoForward = ApiMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.canGoForward", codec, null)
            if (api != null) {
                channel_canGoForward.setMessageHandler(WebViewMessageHandler(api, 13))
            } else {
                channel_canGoForward.setMessageHandler(null)
            }

            val channel_goBack = ApiMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.goBack", codec, null)
            if (api != null) {
                channel_goBack.setMessageHandler(WebViewMessageHandler(api, 14))
            } else {
                channel_goBack.setMessageHandler(null)
            }

            val channel_goForward = ApiMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.goForward", codec, null)
            if (api != null) {
                // goForward takes 11, between getUrl's 10 and canGoBack's 12, while goBack takes
                // 14, so neighbouring channels are not numbered in sequence.
                channel_goForward.setMessageHandler(WebViewMessageHandler(api, 11))
            } else {
                channel_goForward.setMessageHandler(null)
            }

            val channel_reload = ApiMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.reload", codec, null)
            if (api != null) {
                channel_reload.setMessageHandler(WebViewMessageHandler(api, 15))
            } else {
                channel_reload.setMessageHandler(null)
            }

            val channel_clearCache = ApiMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.clearCache", codec, null)
            if (api != null) {
                channel_clearCache.setMessageHandler(WebViewMessageHandler(api, 16))
            } else {
                channel_clearCache.setMessageHandler(null)
            }

            val channel_evaluateJavascript = ApiMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.evaluateJavascript", codec, null)
            if (api != null) {
                channel_evaluateJavascript.setMessageHandler(WebViewMessageHandler(api, 17))
            } else {
                channel_evaluateJavascript.setMessageHandler(null)
            }

            val channel_getTitle = ApiMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.getTitle", codec, null)
            if (api != null) {
                channel_getTitle.setMessageHandler(WebViewMessageHandler(api, 18))
            } else {
                channel_getTitle.setMessageHandler(null)
            }

            val channel_setWebContentsDebuggingEnabled = ApiMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.setWebContentsDebuggingEnabled", codec, null)
            if (api != null) {
                channel_setWebContentsDebuggingEnabled.setMessageHandler(WebViewMessageHandler(api, 19))
            } else {
                channel_setWebContentsDebuggingEnabled.setMessageHandler(null)
            }

            val channel_setWebViewClient = ApiMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.setWebViewClient", codec, null)
            if (api != null) {
                channel_setWebViewClient.setMessageHandler(WebViewMessageHandler(api, 20))
            } else {
                channel_setWebViewClient.setMessageHandler(null)
            }

            val channel_addJavaScriptChannel = ApiMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.addJavaScriptChannel", codec, null)
            if (api != null) {
                channel_addJavaScriptChannel.setMessageHandler(WebViewMessageHandler(api, 21))
            } else {
                channel_addJavaScriptChannel.setMessageHandler(null)
            }

            val channel_removeJavaScriptChannel = ApiMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.removeJavaScriptChannel", codec, null)
            if (api != null) {
                channel_removeJavaScriptChannel.setMessageHandler(WebViewMessageHandler(api, 22))
            } else {
                channel_removeJavaScriptChannel.setMessageHandler(null)
            }

            val channel_setDownloadListener = ApiMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.setDownloadListener", codec, null)
            if (api != null) {
                // setDownloadListener takes the low selector 1, and the channels after it take 3,
                // 4 and 5, filling values skipped earlier in the list.
                channel_setDownloadListener.setMessageHandler(WebViewMessageHandler(api, 1))
            } else {
                channel_setDownloadListener.setMessageHandler(null)
            }

            val channel_setWebChromeClient = ApiMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.setWebChromeClient", codec, null)
            if (api != null) {
                channel_setWebChromeClient.setMessageHandler(WebViewMessageHandler(api, 3))
            } else {
                channel_setWebChromeClient.setMessageHandler(null)
            }

            val channel_setBackgroundColor = ApiMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.setBackgroundColor", codec, null)
            if (api != null) {
                channel_setBackgroundColor.setMessageHandler(WebViewMessageHandler(api, 4))
            } else {
                channel_setBackgroundColor.setMessageHandler(null)
            }

            val channel_destroy = ApiMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.destroy", codec, null)
            if (api != null) {
                channel_destroy.setMessageHandler(WebViewMessageHandler(api, 5))
                // The early return ends the method once destroy gets its handler, so the
                // null-handler line after it runs only when api is null.
                return
            }
            channel_destroy.setMessageHandler(null)
        }
    }
}
