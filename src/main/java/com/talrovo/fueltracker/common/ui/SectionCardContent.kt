package com.talrovo.fueltracker.common.ui

import androidx.activity.`BackEventCompat$$ExternalSyntheticOutline0`
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.SpacerKt
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.Modifier_jvmKt
import androidx.compose.ui.node.ComposeUiNode

class SectionCardContent(
    val contentPadding: Float,
    val content: ComposableLambdaImpl,
) : (Any?, Any?) -> kotlin.Unit {
    override fun invoke(
        p1: Any?,
        p2: Any?,
    ) {
        val composer = p1 as ComposerImpl
        // The content is skipped only when the low two bits equal 2 and the composer is skipping.
        if (((p2 as Number).toInt() and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // Emit a top-start aligned box node, padded by contentPadding, around the content
            val modifier = SpacerKt.padding_3ABfNKs(Modifier, contentPadding)
            val measurePolicy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
            val keyHash = composer.compoundKeyHash
            val localMap = composer.currentCompositionLocalScope()
            val materialized = Modifier_jvmKt.materializeModifier(composer, modifier)
            val constructor = ComposeUiNode.Constructor
            // A new node is created while inserting. Otherwise the existing node is reused.
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            AnchoredGroupPath.set_impl(composer, measurePolicy, ComposeUiNode.SetMeasurePolicy)
            AnchoredGroupPath.set_impl(composer, localMap, ComposeUiNode.SetResolvedCompositionLocals)
            val setKeyHash = ComposeUiNode.SetCompositeKeyHash
            // The key hash is written when inserting or when it differs from the remembered one,
            // so an unchanged hash is not set again.
            if (composer.inserting || composer.rememberedValue() != keyHash) {
                `BackEventCompat$$ExternalSyntheticOutline0`.m(keyHash, composer, keyHash, setKeyHash)
            }
            AnchoredGroupPath.set_impl(composer, materialized, ComposeUiNode.SetModifier)
            content.invoke(composer, 0)
            // end(true) closes the node group that startReusableNode opened.
            composer.end(true)
        }
    }
}
