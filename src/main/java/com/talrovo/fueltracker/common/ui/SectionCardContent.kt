/*
 * Emits one box layout node with top-start alignment and contentPadding dp of padding, and
 * composes the caller's content inside it. The node is created on first insertion and reused
 * afterwards. Its measure policy, composition locals, key hash and modifier are all set before
 * content runs.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER", "EXPOSED_PARAMETER_TYPE")

package com.talrovo.fueltracker.common.ui

import androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materialize
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.dp

class SectionCardContent(
    val contentPadding: Float,
    val content: ComposableLambdaImpl,
) : (Any?, Any?) -> Unit {
    override fun invoke(
        p1: Any?,
        p2: Any?,
    ) {
        val composer = p1 as ComposerImpl
        // Only a masked value of 2 with a skipping composer skips, which leaves the existing node
        // and its children untouched.
        if (((p2 as Number).toInt() and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // Emit a top-start aligned box node, padded by contentPadding, around the content
            val modifier = Modifier.padding(contentPadding.dp)
            // false turns off propagating minimum constraints to the children.
            val measurePolicy = maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
            val keyHash = composer.compoundKeyHash
            val localMap = composer.currentCompositionLocalMap
            val materialized = composer.materialize(modifier)
            val constructor = ComposeUiNode.Constructor
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            Updater<ComposeUiNode>(composer).set(measurePolicy, ComposeUiNode.SetMeasurePolicy)
            Updater<ComposeUiNode>(composer).set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
            val setKeyHash = ComposeUiNode.SetCompositeKeyHash
            // The last applied hash sits in a remembered slot, so the setter runs only on
            // insertion or when the hash changes.
            if (composer.inserting || composer.rememberedValue() != keyHash) {
                composer.updateRememberedValue(keyHash)
                composer.apply(keyHash, setKeyHash)
            }
            Updater<ComposeUiNode>(composer).set(materialized, ComposeUiNode.SetModifier)
            // content runs between startReusableNode and endNode, so the nodes it emits become
            // this node's children.
            content.invoke(composer, 0)
            // endNode() closes the node group that startReusableNode opened.
            composer.endNode()
        }
    }
}
