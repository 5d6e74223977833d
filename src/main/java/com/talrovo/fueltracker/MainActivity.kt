/*
 * Starts the Compose UI when the activity is created by handing the prebuilt themed root to
 * setContent. The suppressions let the file reach the internal lambda type and cast it unchecked.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER", "UNCHECKED_CAST")

package com.talrovo.fueltracker

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable

/** The launcher activity; its content is MainActivitySingletons.themedAppRoot (theme around AppRoot). */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent(content = MainActivitySingletons.themedAppRoot as @Composable () -> Unit)
    }
}
