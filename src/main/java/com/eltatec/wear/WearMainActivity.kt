/*
 * Wear OS screens for starting, watching and stopping a bike or walking trip. The activity builds
 * one WearTripRecorder and a location-permission launcher and hands both to WearApp. WearApp picks
 * a screen from three inputs: a local activity-choice flag, the recorder's own state flow, and the
 * stats flow from WearStatsRepository. From the idle screen, the Result of recorder.startViaPhone
 * decides the next step: request GPS permission, ask for an activity and then call recorder.start,
 * or wait. While the watch records, Stop calls recorder.stop and sends the final state through
 * finishTrip in GlobalScope.
 */
package com.eltatec.wear

import android.Manifest
import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.TrendingUp
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material.icons.filled.Terrain
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.wear.compose.material.Button
import androidx.wear.compose.material.ButtonDefaults
import androidx.wear.compose.material.CircularProgressIndicator
import androidx.wear.compose.material.Icon
import androidx.wear.compose.material.MaterialTheme
import androidx.wear.compose.material.Text
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class WearMainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The recorder gets the application context, so it does not hold the activity. A fresh
        // recorder is built on every onCreate, including when the activity is recreated.
        val recorder = WearTripRecorder(applicationContext)
        // registerForActivityResult must run before the activity reaches STARTED, so it is done
        // here. The callback is empty and the grant result is ignored, so after granting the user
        // has to tap Start again.
        val launcher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}
        setContent { WearApp(recorder, launcher) }
    }
}

@Composable
private fun WearApp(
    recorder: WearTripRecorder,
    launcher: androidx.activity.result.ActivityResultLauncher<Array<String>>
) {
    // Both flows are read as Compose state, so any emission recomposes WearApp. tripStats is
    // nullable until the repository has a value.
    val tripStats = WearStatsRepository.flow.collectAsState().value
    val recState = recorder.state.collectAsState().value
    var showChoice by remember { mutableStateOf(false) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colors.background),
        contentAlignment = Alignment.Center
    ) {
        // Branch order sets priority. The activity picker wins over everything. Local recording
        // comes before repository stats so its Stop action stays reachable. The wrong-vehicle
        // check must come before the generic repository branch.
        when {
            showChoice -> ActivityChoiceScreen(
                onPick = { vType ->
                    showChoice = false
                    recorder.start(vType)
                },
                onCancel = { showChoice = false }
            )
            recState.recording -> {
                // durationSec is computed only when WearApp recomposes, which happens on a
                // recorder state emission. If startedAtMs is 10 000 ms before now it gives 10.
                // coerceAtLeast(0) keeps a start time ahead of the clock from giving a negative
                // value.
                val liveStats = TripStats(
                    recording        = true,
                    speedKmh         = recState.speedKmh,
                    avgSpeedKmh      = recState.avgSpeedKmh,
                    distanceKm       = recState.distanceKm,
                    elevationGainM   = recState.elevationGainM,
                    elevationLossM   = recState.elevationLossM,
                    slopePct         = recState.slopePct,
                    durationSec      = ((System.currentTimeMillis() - recState.startedAtMs) / 1000L).coerceAtLeast(0),
                    vehicleType      = recState.vehicleType,
                )
                LiveStatsScreen(
                    stats  = liveStats,
                    onStop = {
                        val final = recorder.stop()
                        kotlinx.coroutines.GlobalScope.launch {
                            finishTrip(recorder, final)
                        }
                    }
                )
            }
            // The == true comparison makes a null tripStats fall through to the idle screen. Any
            // recording type other than BICYCLE or PEDESTRIAN gets the wrong-vehicle screen
            // instead of stats.
            tripStats?.recording == true && !isSportVehicle(tripStats.vehicleType) -> {
                WrongVehicleScreen(tripStats.vehicleType)
            }
            tripStats?.recording == true -> {
                // Stats mirrored from the repository get no stop action. Tapping the button only
                // flips its spinner briefly, because onStop is null.
                LiveStatsScreen(stats = tripStats, onStop = null)
            }
            else -> {
                IdleScreen(
                    recorder = recorder,
                    onRequestPermission = {
                        launcher.launch(arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                        ))
                    },
                    onAskActivityChoice = { showChoice = true }
                )
            }
        }
    }
}

// Reads the recorder's private "ctx" field by reflection
internal fun WearTripRecorder.contextRef(): Context {
    // The field is looked up by the name "ctx" at runtime. Renaming that field in WearTripRecorder
    // compiles fine but throws NoSuchFieldException here.
    val field = WearTripRecorder::class.java.getDeclaredField("ctx")
    field.isAccessible = true
    return field.get(this) as Context
}

// Runs in GlobalScope, where an uncaught error would crash the app: a failed push is only logged.
private suspend fun finishTrip(recorder: WearTripRecorder, final: WearTripRecorder.State) {
    try {
        // Only Exception subclasses are caught. An Error still propagates out of the coroutine.
        pushFinishedTripOnWear(recorder, final)
    } catch (e: Exception) {
        Log.w("WearMainActivity", "Finished trip not sent", e)
    }
}

/**
 * The match is exact and case-sensitive. Any other value, including an empty string, counts as a
 * motorized vehicle. The strings must stay identical to those sent by ActivityChoiceScreen.
 */
private fun isSportVehicle(v: String): Boolean =
    v == "BICYCLE" || v == "PEDESTRIAN"

// ── Écrans ──

@Composable
private fun IdleScreen(
    recorder: WearTripRecorder,
    onRequestPermission: () -> Unit,
    onAskActivityChoice: () -> Unit
) {
    // The composition's context is passed to startViaPhone when the button is tapped.
    val ctx = androidx.compose.ui.platform.LocalContext.current
    val scope = rememberCoroutineScope()
    // sending blocks a second tap while startViaPhone is still suspended, and it swaps the button
    // content for a spinner.
    var sending by remember { mutableStateOf(false) }
    // lastResult keeps the status line below the button showing the outcome until the next tap
    // clears it.
    var lastResult by remember { mutableStateOf<Result?>(null) }

    Column(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "EltaTec",
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = "Vélo / marche",
            color = Color(0xFF90A4AE),
            fontSize = 10.sp,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(10.dp))

        Button(
            onClick = {
                if (sending) return@Button
                sending = true
                lastResult = null
                scope.launch {
                    try {
                        // startViaPhone suspends inside the composable's scope, so leaving
                        // IdleScreen cancels the call. The finally block still resets sending in
                        // that case.
                        val r: Result = recorder.startViaPhone(ctx)
                        lastResult = r
                        // The when covers all three Result values. PHONE_OK needs no action
                        // because the phone side is expected to start recording.
                        when (r) {
                            Result.NEED_PERMISSION -> onRequestPermission()
                            Result.WATCH_LOCAL     -> onAskActivityChoice()
                            Result.PHONE_OK        -> Unit
                        }
                    } finally {
                        sending = false
                    }
                }
            },
            modifier = Modifier.fillMaxWidth().height(48.dp),
            colors = ButtonDefaults.primaryButtonColors(
                backgroundColor = Color(0xFF2E7D32), contentColor = Color.White
            )
        ) {
            Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                if (sending) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), indicatorColor = Color.White, strokeWidth = 2.5.dp)
                } else {
                    Icon(Icons.Default.PlayArrow, null, Modifier.size(20.dp), tint = Color.White)
                    Spacer(Modifier.width(6.dp))
                    Text("Démarrer", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }

        Spacer(Modifier.height(6.dp))
        // Each result gets a short status message. null (never tried, or a request in flight)
        // shows nothing.
        when (lastResult) {
            Result.PHONE_OK -> Text("Envoyé au téléphone…", color = Color(0xFF81C784), fontSize = 10.sp, textAlign = TextAlign.Center)
            Result.WATCH_LOCAL -> Text("Sans téléphone — sync à la reconnexion", color = Color(0xFFFFB74D), fontSize = 10.sp, textAlign = TextAlign.Center)
            Result.NEED_PERMISSION -> Text("Autorise GPS sur la montre", color = Color(0xFFE57373), fontSize = 10.sp, textAlign = TextAlign.Center)
            null -> Unit
        }
    }
}

@Composable
private fun ActivityChoiceScreen(
    onPick: (String) -> Unit,
    onCancel: () -> Unit
) {
    Column(
        modifier = Modifier.padding(horizontal = 24.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            "Quelle activité ?",
            color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(8.dp))
        Button(
            onClick = { onPick("BICYCLE") },
            modifier = Modifier.fillMaxWidth().height(38.dp),
            colors = ButtonDefaults.primaryButtonColors(
                backgroundColor = Color(0xFF2E7D32), contentColor = Color.White
            )
        ) { Text("🚴 Vélo", fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
        Spacer(Modifier.height(6.dp))
        Button(
            onClick = { onPick("PEDESTRIAN") },
            modifier = Modifier.fillMaxWidth().height(38.dp),
            colors = ButtonDefaults.primaryButtonColors(
                backgroundColor = Color(0xFF1565C0), contentColor = Color.White
            )
        ) { Text("🚶 Marche", fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
        Spacer(Modifier.height(6.dp))
        Button(
            onClick = onCancel,
            modifier = Modifier.fillMaxWidth().height(28.dp),
            colors = ButtonDefaults.primaryButtonColors(
                backgroundColor = Color(0xFF37474F), contentColor = Color.White
            )
        ) { Text("Annuler", fontSize = 10.sp) }
    }
}

@Composable
private fun WrongVehicleScreen(vehicleType: String) {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(Icons.Default.DirectionsCar, null, Modifier.size(36.dp), tint = Color(0xFF90A4AE))
        Spacer(Modifier.height(8.dp))
        Text("Mode véhicule motorisé", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        Spacer(Modifier.height(4.dp))
        Text("Stats activées en vélo ou marche.", color = Color(0xFFB0BEC5), fontSize = 11.sp, textAlign = TextAlign.Center)
    }
}

@Composable
private fun LiveStatsScreen(stats: TripStats, onStop: (() -> Unit)?) {
    // Only an exact "PEDESTRIAN" switches the big number to pace. Every other type shows speed.
    val isPedestrian = stats.vehicleType == "PEDESTRIAN"
    val ctx = androidx.compose.ui.platform.LocalContext.current
    val scope = rememberCoroutineScope()
    // stopping blocks repeated taps on Stop while onStop runs.
    var stopping by remember { mutableStateOf(false) }
    // Heure actuelle, rafraîchie toutes les 30 s
    var nowMinute by remember { mutableStateOf(currentTimeText()) }
    // LaunchedEffect(Unit) starts once per entry into composition and is cancelled when the screen
    // leaves, so the endless loop ends with the screen. With a 30 s refresh the shown minute can
    // lag by up to 30 s.
    LaunchedEffect(Unit) {
        while (true) {
            delay(30_000)
            nowMinute = currentTimeText()
        }
    }

    Column(
        modifier = Modifier.padding(horizontal = 24.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Vitesse / allure
        if (isPedestrian) {
            // En marche : afficher l'allure en min/km
            Text(formatPace(stats.speedKmh), color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Black)
            Text("min/km", color = Color(0xFF90A4AE), fontSize = 10.sp)
        } else {
            // Sinon : vitesse classique
            Text(String.format("%.1f", stats.speedKmh), color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Black)
            Text("km/h", color = Color(0xFF90A4AE), fontSize = 10.sp)
        }

        Spacer(Modifier.height(6.dp))
        Row3Stats(
            "${String.format("%.1f", stats.distanceKm)} km",
            "+${stats.elevationGainM} m",
            "${if (stats.slopePct >= 0) "+" else ""}${String.format("%.1f", stats.slopePct)} %"
        )

        Spacer(Modifier.height(10.dp))
        Button(
            onClick = {
                if (stopping) return@Button
                stopping = true
                scope.launch {
                    try { onStop?.invoke() } finally { stopping = false }
                }
            },
            modifier = Modifier.fillMaxWidth().height(38.dp),
            colors = ButtonDefaults.primaryButtonColors(
                backgroundColor = Color(0xFFE53935), contentColor = Color.White
            )
        ) {
            Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                if (stopping) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), indicatorColor = Color.White, strokeWidth = 2.dp)
                } else {
                    Icon(Icons.Default.Stop, null, Modifier.size(18.dp), tint = Color.White)
                    Spacer(Modifier.width(4.dp))
                    Text("Arrêter", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
        Spacer(Modifier.height(4.dp))

        // Heure actuelle — toujours visible en bas
        Text(
            text = nowMinute,
            color = Color(0xFF90A4AE),
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

@Composable
private fun Row3Stats(distance: String, elevGain: String, slope: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The cells appear left to right as distance, elevation gain and slope, each with its own
        // icon and tint.
        StatCell(Icons.Default.Straighten, distance, Color(0xFF64B5F6))
        StatCell(Icons.Default.Terrain, elevGain, Color(0xFFFFB74D))
        StatCell(Icons.AutoMirrored.Filled.TrendingUp, slope, Color(0xFF81C784))
    }
}

@Composable
private fun StatCell(icon: androidx.compose.ui.graphics.vector.ImageVector, value: String, color: Color) {
    // Each cell stacks an 18 dp tinted icon above its value text.
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
        Icon(icon, null, Modifier.size(18.dp), tint = color)
        Spacer(Modifier.height(2.dp))
        Text(value, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

private fun currentTimeText(): String {
    // Calendar.getInstance uses the device's default time zone. HOUR_OF_DAY gives 24-hour time, so
    // 9:05 pm becomes "21:05".
    val cal = java.util.Calendar.getInstance()
    val h = cal.get(java.util.Calendar.HOUR_OF_DAY)
    val m = cal.get(java.util.Calendar.MINUTE)
    return String.format("%02d:%02d", h, m)
}

private fun formatPace(speedKmh: Float): String {
    // Speeds at or below 0.5 km/h show a placeholder. This also avoids dividing by zero.
    if (speedKmh <= 0.5f) return "--:--"
    // Seconds per kilometre are truncated to whole seconds. 5 km/h gives 720 s, shown as "12:00".
    // 12 km/h gives 300 s, shown as "5:00".
    val totalSecPerKm = (3600f / speedKmh).toInt()
    // Minutes are capped at 99, but seconds are not. At 0.51 km/h, 7058 s gives 117 min, capped to
    // 99, and 38 s, so the result is "99:38".
    val min = (totalSecPerKm / 60).coerceAtMost(99)
    val sec = totalSecPerKm % 60
    return String.format("%d:%02d", min, sec)
}
