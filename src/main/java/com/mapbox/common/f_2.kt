/*
 * Small inline helpers that each do one step: reading or writing a Double in a Gson JSON object,
 * converting units and colors, building log or display strings, passing values to callbacks
 * wrapped in Wrapped, and throwing on bad input. They keep no shared state, and s is the only
 * helper that touches a Style.
 */
@file:JvmName("f_2")

package com.mapbox.common

import style.Style
import registry.Registry
import layers.Feature
import layers.Layer
import layers.Wrapped
import handles.Handle
import handles.HandleWrapper
import android.content.Context
import android.util.Log
import app.support.AppHelpers
import logging.Logs
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.mapbox.bindgen.RecordUtils
import com.mapbox.maps.mapbox_maps.toLogicalPixels
import io.sentry.ILogger
import io.sentry.ObjectWriter
import java.io.IOException
import java.util.Locale
import kotlin.jvm.internal.Intrinsics
import source.Source

/**
 * Returns only line's length, and the other parameters are ignored, so b(x, "", "abc", "") gives
 * 3.
 */
inline fun b(src: Source, ref: String, line: String, suffix: String): Int =
    line.length

inline fun t(value: Double?, json: JsonObject, key: String) {
    // Because of the !! operator, a null value throws NullPointerException before anything is
    // added.
    json.addProperty(key, value!!)
}

/**
 * Parses the element's string form, so "1.5" gives 1.5. The key is unused, and a non-numeric
 * string throws NumberFormatException.
 */
inline fun d(key: String, json: JsonElement): Double? =
    json.asString.toDouble()

inline fun s(json: JsonObject, key: String, value: Double?, s: Style, updatedKey: String) {
    // The property is written first, then updatedKey is marked changed and the current state is
    // reapplied, so the reapplied style sees the new value.
    json.addProperty(key, value)
    s.markChanged(updatedKey)
    s.applyState(s.currentState())
}

inline fun c(value: Float, context: Context): Double? =
    value.toLogicalPixels(context)

inline fun e(key: String, json: JsonElement): Int? =
    AppHelpers.parseRgbaColor(json.asString)

inline fun r(value: Handle, logger: Registry) {
    logger.register(
        HandleWrapper(
            value
        )
    )
}

inline fun o(line: Int, value: String, tag: String) {
    // The number goes after the text, so o(3, "n=", t) logs "n=3".
    Logs.w(tag, "$value$line")
}

inline fun w(line: String, tag: String, sb: StringBuilder) {
    // Appending mutates the caller's builder, and everything it has accumulated, not just line, is
    // logged.
    sb.append(line)
    Log.e(tag, sb.toString())
}

inline fun h(prefix: String, suffix: String): String =
    prefix + suffix

inline fun g(line: Int, line2: String) =
    "$line2$line"

/**
 * Throws a non-null parameter `NullPointerException` naming [line]
 * when [value] is 0.
 */
inline fun n(value: Int, line: String) {
    if (value == 0) {
        val stackTrace: Array<StackTraceElement> = Thread.currentThread().stackTrace
        val name: String = Intrinsics::class.java.name
        var i = 0

        // The first loop skips frames up to Intrinsics, the second skips its own frames, so
        // stackTrace[i] is the caller; with no Intrinsics frame the caller is the frame after
        // Thread.getStackTrace.
        while (i < stackTrace.size && stackTrace[i].getClassName() != name) {
            ++i
        }
        if (i == stackTrace.size) {
            i = 1
        }

        while (stackTrace[i].getClassName() == name) {
            ++i
        }

        val element: StackTraceElement = stackTrace[i]
        val message =
            "Parameter specified as non-null is null: method ${element.getClassName()}.${element.getMethodName()}, parameter $line"
        val exception: NullPointerException = NullPointerException(message)
        // Removes the Intrinsics frames from the new exception's trace, so the trace starts at the
        // caller found above.
        Intrinsics.sanitizeStackTrace(exception, Intrinsics::class.java.getName())
        throw exception
    }
}

/**
 * An index outside the list throws IndexOutOfBoundsException. line2 and line3 are unused.
 */
inline fun f(line:List<Any>, line2: String, index: Int, line3: String) =
    line[index]

inline fun q(line: Layer, line2: (Wrapped<Layer>) -> Unit) {
    // Each of these wrappers builds a Wrapped and calls the callback immediately, so the callback
    // finishes before the function returns.
    line2.invoke(Wrapped(line))
}

inline fun p(line: Feature, line2: (Wrapped<Feature>) -> Unit) {
    line2.invoke(Wrapped(line))
}

inline fun u(line: Double?, line2: (Wrapped<Double>) -> Unit) {
    line2.invoke(Wrapped(line))
}

inline fun y(line: (Wrapped<Any>) -> Unit, line2: Any?) {
    line.invoke(Wrapped(line2))
}

inline fun i(line: String, line2: String, line3: Int, line4: Int): String {
    // The parts are joined as line, line3, line2, line4, so i("a", "b", 1, 2) gives "a1b2".
    return line + line3 + line2 + line4
}

/** Maps a 1-based index to its single-bit flag. */
inline fun a(line: Int): Int =
    when (line) {
        // Each n in 1..29 maps to 1 shl (n - 1), for example 3 gives 4. Any other value throws
        // NullPointerException.
        1 -> 1
        2 -> 2
        3 -> 4
        4 -> 8
        5 -> 16
        6 -> 32
        7 -> 64
        8 -> 128
        9 -> 256
        10 -> 512
        11 -> 1024
        12 -> 2048
        13 -> 4096
        14 -> 8192
        15 -> 16384
        16 -> 32768
        17 -> 65536
        18 -> 131072
        19 -> 262144
        20 -> 524288
        21 -> 1048576
        22 -> 2097152
        23 -> 4194304
        24 -> 8388608
        25 -> 16777216
        26 -> 33554432
        27 -> 67108864
        28 -> 134217728
        29 -> 268435456
        else -> throw NullPointerException()
    }


inline fun k(line: Int, line2: String, line3: String): StringBuilder {
    // The order is line2, line, line3, so k(5, "x", "y") holds "x5y".
    return StringBuilder(line2).append(line).append(line3)
}

inline fun l (line: String, line2: String, prefix: String ): StringBuilder {
    return StringBuilder(line).append(line2).append(prefix)
}

/**
 * Only line2 and line3 matter: line2 is uppercased with line3's rules.
 */
inline fun j (locale: Locale, line: String, line2: String, line3: Locale, line4: String): String =
line2.uppercase(line3)

inline fun m(field: Double, b: StringBuilder, suffix: String) {
    b.append(RecordUtils.fieldToString(field))
    b.append(suffix)
}

/** Throws a `ClassCastException` for any non-null value. */
inline fun v(thing: Any?) {
    if (thing != null) {
        throw ClassCastException()
    }
}

@Throws(IOException::class)
inline fun x(map: Map<String?, Any>, line: String, writer: ObjectWriter, line2: String, logger: ILogger) {
    // The value is read under line but written under line2. A missing key gives null, which is
    // still written.
    val value = map[line]
    writer.name(line2)
    writer.value(logger, value)
}
