// Stand-in for the UI library top.yukonga.miuix.kmp, written for this project (not the library's code).
package top.yukonga.miuix.kmp.icon

/** Holder for the icons, which are extension properties in top.yukonga.miuix.kmp.icon.extended. */
object MiuixIcons
