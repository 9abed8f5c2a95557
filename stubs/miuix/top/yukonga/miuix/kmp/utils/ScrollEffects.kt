// Stand-in for the UI library top.yukonga.miuix.kmp, written for this project (not the library's code).
// The over-scroll stretch and end-of-scroll haptic cannot be shown on this host, so both are no-ops.
package top.yukonga.miuix.kmp.utils

import androidx.compose.ui.Modifier

fun Modifier.overScrollVertical(): Modifier = this

fun Modifier.scrollEndHaptic(): Modifier = this
