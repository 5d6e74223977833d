@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER", "FunctionName", "UNUSED_PARAMETER")

/*
 * The names a shrinker gave to Compose calls in the decompiled files, in the shape those files
 * call them, forwarded to the real Compose API. A set bit in a default mask means the argument at
 * that position of the real function was left at its default.
 */
package com.talrovo.fueltracker.common.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.materialize
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

typealias ComposerImpl = Composer

/** Runs a composable body with this composer, for code that holds its Composer explicitly. */
@Suppress("UNCHECKED_CAST")
fun <T> Composer.compose(content: @Composable () -> T): T = (content as (Composer, Int) -> T)(this, 1)

/**
 * Any composable value (a ComposableLambda) as the composable type the caller wants. A Kotlin cast to a
 * function type checks the arity, and a ComposableLambda, which implements all of them, counts as Function2.
 */
@Suppress("UNCHECKED_CAST")
fun <T> Any.asComposable(): T = this as T

/** Closes a node (true) or a replace group (false). */
fun Composer.end(isNode: Boolean) = if (isNode) endNode() else endReplaceGroup()

fun Composer.currentCompositionLocalScope(): CompositionLocalMap = currentCompositionLocalMap

object AnchoredGroupPath {
    @JvmStatic
    fun updateChangedFlags(flags: Int): Int = androidx.compose.runtime.updateChangedFlags(flags)

    /** Updater.set: applies the value to the node when inserting or when it changed. */
    @JvmStatic
    fun <T, V> set_impl(composer: Composer, value: V, block: T.(V) -> Unit) {
        if (composer.inserting || composer.rememberedValue() != value) {
            composer.updateRememberedValue(value)
            composer.apply(value, block)
        }
    }
}

object Trace {
    fun getSp(value: Int): TextUnit = value.sp
}

object TextKt {
    fun Text__4IGK_g(
        text: String, modifier: Modifier?, color: Long, fontSize: Any, fontWeight: FontWeight?, letterSpacing: Any,
        textAlign: Any?, lineHeight: Any, overflow: Int, softWrap: Boolean, maxLines: Int, minLines: Int, style: Any?,
        composer: Composer, changed: Int, changed1: Int, defaults: Int,
    ) = com.talrovo.fueltracker.common.ui.Text__4IGK_g(
        text, modifier, color, fontSize, fontWeight, letterSpacing, textAlign, lineHeight, overflow, softWrap,
        maxLines, minLines, style, composer, changed, changed1, defaults,
    )
}

/** material3 Text; the arguments the decompiled calls always leave at their defaults are not read. */
fun Text__4IGK_g(
    text: String, modifier: Modifier?, color: Long, fontSize: Any, fontWeight: FontWeight?, letterSpacing: Any,
    textAlign: Any?, lineHeight: Any, overflow: Int, softWrap: Boolean, maxLines: Int, minLines: Int, style: Any?,
    composer: Composer, changed: Int, changed1: Int, defaults: Int,
) = composer.compose {
    fun given(bit: Int) = defaults and (1 shl bit) == 0
    Text(
        text = text,
        modifier = if (given(1) && modifier != null) modifier else Modifier,
        color = if (given(2)) Color(color.toULong()) else Color.Unspecified,
        fontSize = if (given(3)) fontSize as TextUnit else TextUnit.Unspecified,
        fontWeight = if (given(5)) fontWeight else null,
        lineHeight = if (given(10)) lineHeight as TextUnit else TextUnit.Unspecified,
    )
}

object IconKt {
    @JvmStatic
    fun Icon_ww6aTOc(
        imageVector: ImageVector, contentDescription: String?, modifier: Modifier?, tint: Long,
        composer: Composer, changed: Int, defaults: Int,
    ) = composer.compose {
        Icon(
            imageVector,
            contentDescription,
            if (defaults and 4 == 0 && modifier != null) modifier else Modifier,
            if (defaults and 8 == 0) Color(tint.toULong()) else LocalContentColor.current,
        )
    }
}

object MathKt {
    @JvmStatic
    fun getArrowBack(): ImageVector = Icons.AutoMirrored.Filled.ArrowBack
}

fun Spacer(composer: Composer, modifier: Modifier) = composer.compose {
    androidx.compose.foundation.layout.Spacer(modifier)
}

fun Modifier.height_3ABfNKs(height: Float): Modifier = height(height.dp)

fun Modifier.heightIn_VpY3zN4(min: Float = Float.NaN, max: Float = Float.NaN): Modifier = heightIn(min.dp, max.dp)

fun Modifier.padding_VpY3zN4(horizontal: Float = 0f, vertical: Float = 0f): Modifier =
    padding(horizontal = horizontal.dp, vertical = vertical.dp)

fun Modifier.padding_qDBjuR0(start: Float = 0f, top: Float = 0f, end: Float = 0f, bottom: Float = 0f): Modifier =
    padding(start.dp, top.dp, end.dp, bottom.dp)

val FillWholeMaxWidth: Modifier = Modifier.fillMaxWidth()

fun columnMeasurePolicy(horizontalAlignment: Alignment.Horizontal, composer: Composer, changed: Int): MeasurePolicy =
    composer.compose { androidx.compose.foundation.layout.columnMeasurePolicy(Arrangement.Top, horizontalAlignment) }

fun rowMeasurePolicy(
    horizontalArrangement: Arrangement.Horizontal, verticalAlignment: Alignment.Vertical, composer: Composer, changed: Int,
): MeasurePolicy =
    composer.compose { androidx.compose.foundation.layout.rowMeasurePolicy(horizontalArrangement, verticalAlignment) }

fun materializeModifier(composer: Composer, modifier: Modifier): Modifier = composer.materialize(modifier)

fun rememberScrollState(composer: Composer): ScrollState =
    composer.compose { androidx.compose.foundation.rememberScrollState() }

object ThreadMap_jvmKt {
    fun rememberComposableLambda(key: Int, block: Any, composer: Composer): ComposableLambda =
        composer.compose { androidx.compose.runtime.internal.rememberComposableLambda(key, true, block) }
}

object ButtonKt {
    @Suppress("UNCHECKED_CAST")
    fun TextButton(
        onClick: () -> Unit, modifier: Modifier?, enabled: Boolean, shape: Any?, colors: Any?, border: Any?,
        content: Any, composer: Composer, changed: Int, defaults: Int,
    ) = composer.compose {
        TextButton(
            onClick,
            if (defaults and 2 == 0 && modifier != null) modifier else Modifier,
            enabled = defaults and 4 != 0 || enabled,
            content = content.asComposable(),
        )
    }
}

object SurfaceKt {
    @Suppress("UNCHECKED_CAST")
    fun Surface_o_FOJdg(
        onClick: () -> Unit, modifier: Modifier?, enabled: Boolean, shape: Shape, color: Long, contentColor: Long,
        tonalElevation: Float, border: Any?, content: Any, composer: Composer, changed: Int, defaults: Int,
    ) = composer.compose {
        Surface(
            onClick,
            if (defaults and 2 == 0 && modifier != null) modifier else Modifier,
            enabled = defaults and 4 != 0 || enabled,
            shape = shape,
            color = Color(color.toULong()),
            content = content as @Composable () -> Unit,
        )
    }
}

/**
 * composableLambdaInstance for the decompiled singletons: their bodies are composable lambdas, which
 * the compiler makes ComposableLambdas already. A ComposableLambda inside another one would be called
 * through Kotlin's arity check, which takes any ComposableLambda for a Function2, so it is used as is.
 */
fun composableLambdaInstance(key: Int, tracked: Boolean, block: Any): ComposableLambda =
    block as? ComposableLambda ?: androidx.compose.runtime.internal.composableLambdaInstance(key, tracked, block)
