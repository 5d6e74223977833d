@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER", "FunctionName")

package com.talrovo.fueltracker.common.ui

import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** Runs a composable body with this composer, for code that holds its Composer explicitly. */
@Suppress("UNCHECKED_CAST")
fun <T> Composer.compose(content: @Composable () -> T): T = (content as (Composer, Int) -> T)(this, 1)

/**
 * Any composable value (a ComposableLambda) as the composable type the caller wants. A Kotlin cast to a
 * function type checks the arity, and a ComposableLambda, which implements all of them, counts as Function2.
 */
@Suppress("UNCHECKED_CAST")
fun <T> Any.asComposable(): T = this as T

/**
 * material3's Icon for the Java lambdas: it is compiled as Icon-ww6aTOc, a name Java source cannot
 * spell. A set bit in the default mask means the argument at that position was left at its default.
 */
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

/**
 * composableLambdaInstance for the decompiled singletons: their bodies are composable lambdas, which
 * the compiler makes ComposableLambdas already. A ComposableLambda inside another one would be called
 * through a cast to the function type of its arity, which fails, so it is used as is.
 */
fun composableLambdaInstance(key: Int, tracked: Boolean, block: Any): ComposableLambda =
    block as? ComposableLambda ?: androidx.compose.runtime.internal.composableLambdaInstance(key, tracked, block)
