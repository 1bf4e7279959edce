package com.zenberex.app.presentation.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.zenberex.app.R
import com.zenberex.app.presentation.components.GradientBackground
import com.zenberex.app.presentation.components.RecordingIndicator
import com.zenberex.app.presentation.components.SegmentItem
import com.zenberex.app.presentation.components.TopIconTabs
import com.zenberex.app.presentation.onboarding.OnboardingMode
import com.zenberex.app.presentation.theme.LocalAppStyle

/**
 * The application shell.
 *
 * The start destination is the Setup screen or the Recordings screen, depending on
 * whether setup is complete according to [MainViewModel]. The state is re-read on
 * every resume.
 *
 * The navigation layout (floating icon-only top tabs or a pill bottom bar) follows
 * the current [LocalAppStyle].
 */

private const val ONBOARDING_BASE = "onboarding"
private const val ONBOARDING_ROUTE = "$ONBOARDING_BASE?mode={mode}"
private const val DIAGNOSTICS_ROUTE = "diagnostics"
private const val BACKUP_ROUTE = "backup"

private fun onboardingRoute(mode: OnboardingMode) = "$ONBOARDING_BASE?mode=${mode.name}"

private fun NavDestination?.isOnboarding(): Boolean =
    this?.route?.startsWith(ONBOARDING_BASE) == true

@Composable
fun CallRecorderAppUi(
    viewModel: MainViewModel = hiltViewModel(),
) {
    val gate by viewModel.gate.collectAsStateWithLifecycle()

    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        viewModel.refresh()
    }

    GradientBackground {
        // Hold a blank (gradient-only) frame until the initial gate is known.
        val initial = gate ?: return@GradientBackground

        val navController = rememberNavController()
        // Computed once from the initial gate for the lifetime of this composition.
        val startDestination = remember {
            if (initial.setupComplete) TopLevelDestination.Recordings.route
            else TopLevelDestination.Setup.route
        }

        // Reacts to gate updates after the initial state.
        LaunchedEffect(gate?.seq) { gateEffect(initial, gate) }

        AppScaffold(navController, startDestination, viewModel)
    }
}

/**
 * The shared Scaffold + NavHost used by both layouts. Hosts the top bar
 * (either the floating icon tabs or the standard center-aligned bar) and
 * the bottom bar (pill or none). The NavHost renders the active route's
 * content into the content slot.
 */
@Composable
private fun AppScaffold(
    navController: NavHostController,
    startDestination: String,
    viewModel: MainViewModel,
) {
    val snackbarHostState = remember { SnackbarHostState() }
    val callState by viewModel.callState.collectAsStateWithLifecycle()

    val navBackStackEntry by navController.currentBackStackEntryAsState()
    val currentDestination = navBackStackEntry?.destination
    val onOnboarding = currentDestination.isOnboarding()
    val onDiagnostics = currentDestination?.route == DIAGNOSTICS_ROUTE

    val monitorErrorTemplate = stringResource(R.string.monitor_error)
    LaunchedEffect(callState.lastError) {
        callState.lastError?.let { err ->
            snackbarHostState.showSnackbar(monitorErrorTemplate.format(err))
        }
    }

    val appStyle = LocalAppStyle.current
    val useTopTabs = appStyle.topTabs
    val selectedTop = TopLevelDestination.entries.firstOrNull { destination ->
        currentDestination?.hierarchy?.any { it.route == destination.route } == true
    }
    val onSelectTop: (TopLevelDestination) -> Unit = remember(navController) {
        { destination ->
            navController.navigate(destination.route) {
                popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                launchSingleTop = true
                restoreState = true
            }
        }
    }

    // Transparent so the GradientBackground behind the content shows through.
    val containerColor = Color.Transparent
    Scaffold(
        topBar = {
            if (useTopTabs && !onDiagnostics) {
                // Floating icon tabs replace the standard top bar for this layout,
                // except on the diagnostics screen.
                EmeraldTopBar(
                    selectedDestination = if (onOnboarding) null else selectedTop,
                    recording = callState.recording,
                    onSelect = onSelectTop,
                )
            } else {
                CenterAlignedTopAppBar(
                    title = { AppScaffoldTitle(onDiagnostics = onDiagnostics) },
                    navigationIcon = {
                        AppScaffoldNavigation(onDiagnostics = onDiagnostics, navController = navController)
                    },
                    actions = { AppScaffoldActions(callState = callState) },
                    colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                        containerColor = Color.Transparent,
                        scrolledContainerColor = Color.Transparent,
                    ),
                )
            }
        },
        bottomBar = {
            if (!onOnboarding && !useTopTabs) {
                PillNavigationBar(
                    selectedDestination = selectedTop,
                    onSelect = onSelectTop,
                )
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = containerColor,
    ) { innerPadding ->
        NavHost(
            navController = navController,
            startDestination = startDestination,
            modifier = Modifier.padding(innerPadding),
        ) {
            // Onboarding, with an optional mode argument.
            composable(
                route = ONBOARDING_ROUTE,
                arguments = listOf(
                    navArgument("mode") {
                        type = NavType.StringType
                        defaultValue = "Full"
                    },
                ),
            ) { onboardingScreen(viewModel, navController) }
            composable(TopLevelDestination.Recordings.route) {
                recordingsScreen(snackbarHostState, navigateTop = onSelectTop)
            }
            composable(TopLevelDestination.Themes.route) {
                ThemesContent()
            }
            composable(TopLevelDestination.Location.route) {
                locationScreen(navigateTop = onSelectTop)
            }
            composable(TopLevelDestination.Settings.route) {
                settingsScreen(navigateTop = onSelectTop, navController = navController)
            }
            // Backup subscreen.
            composable(BACKUP_ROUTE) { backupContent() }
            // Permissions checklist.
            composable(TopLevelDestination.Setup.route) { setupContent() }
            // Diagnostics subscreen.
            composable(DIAGNOSTICS_ROUTE) { diagnosticsContent() }
        }
    }
}

/**
 * The Emerald top bar: app title, recording indicator and, when a destination
 * is selected, the icon-only tabs for the top-level destinations.
 */
@Composable
fun EmeraldTopBar(
    selectedDestination: TopLevelDestination?,
    recording: Boolean,
    onSelect: (TopLevelDestination) -> Unit,
) {
    Column(modifier = Modifier.statusBarsPadding()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, top = 12.dp, end = 16.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                stringResource(R.string.app_name_short),
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.weight(1f),
            )
            if (recording) {
                RecordingIndicator()
            }
        }
        if (selectedDestination != null) {
            val destinations = TopLevelDestination.entries
            val items = destinations.map { SegmentItem(stringResource(it.label), it.icon) }
            TopIconTabs(
                items,
                destinations.indexOf(selectedDestination),
                { index -> onSelect(destinations[index]) },
            )
        }
    }
}

/**
 * A floating pill-shaped bottom navigation bar with a primary-colored
 * selection pill. Equal-weighted columns so all destinations share the
 * pill evenly.
 */
@Composable
fun PillNavigationBar(
    selectedDestination: TopLevelDestination?,
    onSelect: (TopLevelDestination) -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 20.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(CircleShape)
                .background(scheme.surfaceContainerHigh.copy(alpha = 0.96f))
                .border(1.dp, scheme.primary.copy(alpha = 0.25f), CircleShape)
                .padding(6.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            for (destination in TopLevelDestination.entries) {
                val selected = destination == selectedDestination
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clip(CircleShape)
                        .background(if (selected) scheme.primary else Color.Transparent)
                        .selectable(
                            selected = selected,
                            role = Role.Tab,
                            onClick = { onSelect(destination) },
                        )
                        .padding(horizontal = 6.dp, vertical = 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top,
                ) {
                    val tint = if (selected) scheme.onPrimary else scheme.onSurfaceVariant
                    Icon(
                        imageVector = destination.icon,
                        contentDescription = null,
                        tint = tint,
                        modifier = Modifier.size(20.dp),
                    )
                    Text(
                        text = stringResource(destination.label),
                        style = MaterialTheme.typography.labelSmall,
                        color = tint,
                        softWrap = false,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
