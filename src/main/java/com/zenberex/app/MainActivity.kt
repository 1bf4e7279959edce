/*
 * Hosts the Compose UI behind a splash screen that stays up until the main view model has a gate
 * value. The theme follows the user's theme mode from settings, and the system-bar icon contrast
 * is re-applied whenever the resolved dark flag changes. Every start also asks the call monitor to
 * sync.
 */
package com.zenberex.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zenberex.app.data.service.CallMonitorController
import com.zenberex.app.presentation.navigation.CallRecorderAppUi
import com.zenberex.app.presentation.navigation.MainViewModel
import com.zenberex.app.presentation.theme.CallRecorderTheme
import com.zenberex.app.presentation.theme.LocalDarkTheme
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {

    private val mainViewModel: MainViewModel by viewModels()
    @Inject lateinit var monitor: CallMonitorController

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash stays visible for as long as this returns true, so it hides once gate first
        // holds a non-null value.
        installSplashScreen().setKeepOnScreenCondition { mainViewModel.gate.value == null }
        // Default system-bar styles until the composed theme applies its own below.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        setContent {
            val settings by mainViewModel.settings.collectAsStateWithLifecycle()
            CallRecorderTheme(settings.themeMode) {
                val dark = LocalDarkTheme.current
                // Transparent system bars whose icon contrast follows the in-app theme.
                DisposableEffect(dark) {
                    // A scrim colour of 0 is fully transparent.
                    val style = if (dark) SystemBarStyle.dark(0) else SystemBarStyle.light(0, 0)
                    enableEdgeToEdge(style, style)
                    onDispose {}
                }
                CallRecorderAppUi(mainViewModel)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // This runs on every start, including returns from the background.
        monitor.sync("activity")
    }
}
