package com.zalravia.downgrader

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zalravia.downgrader.presentation.DowngraderViewModel
import com.zalravia.downgrader.presentation.DowngraderViewModelFactory
import com.zalravia.downgrader.presentation.ui.DowngraderRoute
import top.yukonga.miuix.kmp.theme.ColorSchemeMode
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.theme.ThemeController

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enableEdgeToEdge()

        setContent {
            // Remembered so recomposition doesn't build a new factory; the application context
            // outlives this activity.
            val factory = remember {
                DowngraderViewModelFactory(applicationContext)
            }
            // Returns the same view model across recomposition and configuration changes; the
            // factory is only consulted when none exists yet.
            val viewModel: DowngraderViewModel = viewModel(factory = factory)
            val themeController = remember { ThemeController(ColorSchemeMode.System) }

            MiuixTheme(controller = themeController) {
                DowngraderRoute(viewModel)
            }
        }
    }
}
