// Stand-in for the UI library top.yukonga.miuix.kmp, written for this project (not the library's code).
// Placeholder art: each icon is one plain solid shape, named after the icon.
package top.yukonga.miuix.kmp.icon.extended

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import top.yukonga.miuix.kmp.icon.MiuixIcons

private fun placeholder(name: String, shape: PathBuilder.() -> Unit): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, viewportWidth = 24f, viewportHeight = 24f)
        .path(fill = SolidColor(Color.Black), pathBuilder = shape)
        .build()

// A closed polygon through the given x, y pairs.
private fun polygon(name: String, vararg points: Float) = placeholder(name) {
    moveTo(points[0], points[1])
    for (i in 2 until points.size step 2) lineTo(points[i], points[i + 1])
    close()
}

private val CopyIcon = polygon("Copy", 4f, 4f, 20f, 4f, 20f, 20f, 4f, 20f) // square
private val DownloadIcon = polygon("Download", 3f, 5f, 21f, 5f, 12f, 20f) // triangle pointing down
private val CloseIcon = polygon("Close", 12f, 2f, 22f, 12f, 12f, 22f, 2f, 12f) // diamond
private val InfoIcon = polygon("Info", 9f, 2f, 15f, 2f, 15f, 22f, 9f, 22f) // upright bar
private val ExpandMoreIcon = polygon("ExpandMore", 2f, 9f, 22f, 9f, 22f, 15f, 2f, 15f) // flat bar
private val ExpandLessIcon = polygon("ExpandLess", 12f, 4f, 21f, 19f, 3f, 19f) // triangle pointing up
private val OkIcon = placeholder("Ok") { // circle
    moveTo(12f, 3f)
    arcToRelative(9f, 9f, 0f, isMoreThanHalf = true, isPositiveArc = true, dx1 = 0f, dy1 = 18f)
    arcToRelative(9f, 9f, 0f, isMoreThanHalf = true, isPositiveArc = true, dx1 = 0f, dy1 = -18f)
    close()
}

val MiuixIcons.Copy: ImageVector get() = CopyIcon
val MiuixIcons.Download: ImageVector get() = DownloadIcon
val MiuixIcons.Close: ImageVector get() = CloseIcon
val MiuixIcons.Ok: ImageVector get() = OkIcon
val MiuixIcons.Info: ImageVector get() = InfoIcon
val MiuixIcons.ExpandMore: ImageVector get() = ExpandMoreIcon
val MiuixIcons.ExpandLess: ImageVector get() = ExpandLessIcon
