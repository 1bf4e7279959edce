package com.zenberex.app.presentation.location

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.zIndex
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.zenberex.app.domain.location.CallLocation
import com.zenberex.app.domain.location.LocationClass
import com.zenberex.app.domain.location.ScopeTarget
import java.io.File
import org.osmdroid.config.Configuration
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay

/**
 * OpenStreetMap of the calls: an [AvatarPin] at each call's representative point
 * ([ScopeTarget.callPoint]) over its [AccuracyRing]. The call [highlightId] (recording URI) is
 * drawn larger, and the map locks on it with the [LockOnSound]. A pin tap hands back its
 * recording URI, a tap on the map null.
 */
@Composable
fun OsmCallMap(
    items: List<CallLocation>,
    highlightId: String?,
    onMarkerClick: (String?) -> Unit,
    modifier: Modifier = Modifier,
    lockOnSound: Boolean = false,
) {
    val spots = items.mapNotNull { loc ->
        val point = ScopeTarget.callPoint(loc) ?: return@mapNotNull null
        val fix = point.fix ?: return@mapNotNull null
        MapSpot(loc.recordingUri, fix.lat, fix.lng, fix.accuracyM, point.classification == LocationClass.DURING_CALL)
    }
    val byKey = items.associateBy { it.recordingUri }
    OsmSpotsMap(
        spots = spots,
        focusKey = highlightId,
        onSpotClick = onMarkerClick,
        onMapTap = { onMarkerClick(null) },
        lockOnSound = lockOnSound,
        pinAnchor = PIN_SIZE,
        modifier = modifier,
    ) { spot, highlighted ->
        val loc = byKey.getValue(spot.key)
        AvatarPin(loc, ScopeTarget.callPoint(loc) ?: loc.best, size = if (highlighted) PIN_SIZE + HIGHLIGHT_GROWTH else PIN_SIZE)
    }
}

/**
 * OpenStreetMap of text points: a badge pin with its label at each [MapPin] over its
 * [AccuracyRing]. With [follow] the map locks on the first pin whenever it changes (with the
 * [LockOnSound]). A pin tap hands back its [MapPin.pointId].
 */
@Composable
fun OsmPinsMap(
    pins: List<MapPin>,
    follow: Boolean,
    onMarkerClick: (String) -> Unit,
    modifier: Modifier = Modifier,
    lockOnSound: Boolean = false,
) {
    val byKey = pins.associateBy { it.key }
    OsmSpotsMap(
        spots = pins.map { MapSpot(it.key, it.lat, it.lng, it.accuracyMeters, it.duringCall) },
        focusKey = if (follow) pins.firstOrNull()?.key else null,
        onSpotClick = { key -> byKey[key]?.let { onMarkerClick(it.pointId) } },
        onMapTap = null,
        lockOnSound = lockOnSound,
        pinAnchor = TEXT_PIN_SIZE,
        modifier = modifier,
    ) { spot, highlighted -> TextPin(byKey.getValue(spot.key), highlighted) }
}

private val PIN_SIZE = 40.dp
private val TEXT_PIN_SIZE = 34.dp
private val HIGHLIGHT_GROWTH = 10.dp

/** A point on the map: [live] when the fix was taken during the call (or as the text came in). */
private data class MapSpot(val key: String, val lat: Double, val lng: Double, val accuracyM: Float?, val live: Boolean)

@Composable
private fun TextPin(pin: MapPin, highlighted: Boolean) {
    val scheme = MaterialTheme.colorScheme
    val ring = if (pin.duringCall) LocationGood else LocationNone
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            Modifier
                .size(if (highlighted) TEXT_PIN_SIZE + HIGHLIGHT_GROWTH else TEXT_PIN_SIZE)
                .clip(CircleShape)
                .background(scheme.secondaryContainer)
                .border(3.dp, ring, CircleShape),
            contentAlignment = Alignment.Center,
        ) { Text(pin.badge ?: "•", color = scheme.onSecondaryContainer) }
        pin.label?.let { PinLabel(it) }
    }
}

/**
 * An osmdroid [MapView] with Compose pins laid over it at their projected positions; the pins
 * move with every scroll and zoom. Without a network the map shows its empty grid, the pins
 * still stand where they belong.
 */
@Composable
private fun OsmSpotsMap(
    spots: List<MapSpot>,
    focusKey: String?,
    onSpotClick: (String) -> Unit,
    onMapTap: (() -> Unit)?,
    lockOnSound: Boolean,
    pinAnchor: Dp,
    modifier: Modifier,
    pin: @Composable (MapSpot, Boolean) -> Unit,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    // Bumped on every move so the pins are projected again.
    var moves by remember { mutableIntStateOf(0) }
    val currentSpots by rememberUpdatedState(spots)
    val currentTap by rememberUpdatedState(onMapTap)
    val map = remember {
        newMapView(context).apply {
            addMapListener(object : MapListener {
                override fun onScroll(event: ScrollEvent?): Boolean { moves++; return false }
                override fun onZoom(event: ZoomEvent?): Boolean { moves++; return false }
            })
            overlays.add(MapEventsOverlay(object : MapEventsReceiver {
                override fun singleTapConfirmedHelper(p: GeoPoint?): Boolean = currentTap?.let { it(); true } ?: false
                override fun longPressHelper(p: GeoPoint?): Boolean = false
            }))
            addOnFirstLayoutListener { view, _, _, _, _ ->
                val all = currentSpots
                when {
                    focusKey != null -> Unit
                    all.size == 1 -> { controller.setZoom(16.0); controller.setCenter(GeoPoint(all[0].lat, all[0].lng)) }
                    all.size > 1 -> (view as MapView).zoomToBoundingBox(
                        BoundingBox.fromGeoPoints(all.map { GeoPoint(it.lat, it.lng) }).increaseByScale(1.3f), false,
                    )
                }
                moves++
            }
        }
    }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { map.onResume() }
    LifecycleEventEffect(Lifecycle.Event.ON_PAUSE) { map.onPause() }
    DisposableEffect(map) { onDispose { map.onDetach() } }

    // Lock on the focused point: centre on it and play the lock-on tone.
    LaunchedEffect(focusKey) {
        val target = currentSpots.firstOrNull { it.key == focusKey } ?: return@LaunchedEffect
        val point = GeoPoint(target.lat, target.lng)
        if (map.isLayoutOccurred) {
            map.controller.animateTo(point, maxOf(map.zoomLevelDouble, 16.0), 600L)
        } else {
            map.controller.setZoom(16.0)
            map.controller.setCenter(point)
        }
        LockOnSound.play(context, lockOnSound)
    }

    Box(modifier) {
        AndroidView(factory = { map }, modifier = Modifier.fillMaxSize())
        // Reading [moves] recomposes the pins after each move.
        if (moves >= 0 && map.isLayoutOccurred) {
            val projection = map.projection
            spots.sortedBy { it.key == focusKey }.forEach { spot ->
                val at = projection.toPixels(GeoPoint(spot.lat, spot.lng), null)
                spot.accuracyM?.takeIf { it > 0f }?.let { meters ->
                    val radius = with(density) { projection.metersToPixels(meters).toDp() }
                    AccuracyRing(radius, spot.live, Modifier.centerAt(at.x, at.y, null))
                }
                val highlighted = spot.key == focusKey
                // Anchored on the centre of the pin's disc (the label hangs below it).
                val anchorPx = with(density) { ((if (highlighted) pinAnchor + HIGHLIGHT_GROWTH else pinAnchor) / 2).roundToPx() }
                Box(
                    Modifier
                        .zIndex(if (highlighted) 1f else 0f)
                        .centerAt(at.x, at.y, anchorPx)
                        .clickable { onSpotClick(spot.key) },
                ) { pin(spot, highlighted) }
            }
        }
    }
}

/**
 * Places the content with its horizontal centre on [x] and, vertically, its point [anchorY]
 * from the top (its centre when null) on [y].
 */
private fun Modifier.centerAt(x: Int, y: Int, anchorY: Int?) = layout { measurable, constraints ->
    val p = measurable.measure(constraints.copy(minWidth = 0, minHeight = 0))
    layout(p.width, p.height) { p.place(x - p.width / 2, y - (anchorY ?: (p.height / 2))) }
}

/** A MapView on OpenStreetMap tiles, its cache in the app's own cache folder. */
private fun newMapView(context: Context): MapView {
    Configuration.getInstance().apply {
        userAgentValue = context.packageName
        osmdroidBasePath = File(context.cacheDir, "osmdroid")
        osmdroidTileCache = File(context.cacheDir, "osmdroid/tiles")
    }
    return MapView(context).apply {
        setTileSource(TileSourceFactory.MAPNIK)
        setMultiTouchControls(true)
        zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
        setMinZoomLevel(3.0)
        setHorizontalMapRepetitionEnabled(false)
        controller.setZoom(3.0)
    }
}
