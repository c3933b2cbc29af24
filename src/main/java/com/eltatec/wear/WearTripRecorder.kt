/*
 * Decides whether a trip runs on the phone or on the watch, and for a watch trip turns GPS fixes
 * into running figures. startViaPhone messages every connected phone and reports which path
 * applies. start resets the accumulators and subscribes to GPS on the main looper. Each fix
 * reaches onFix, which folds the segment since the previous fix into distance, climb and descent
 * and republishes State. stop unsubscribes and returns the last State with recording false. The
 * state flow is the recorder's only output.
 */
package com.eltatec.wear

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.wearable.Wearable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.tasks.await

/** Issue d'un appui sur « Démarrer ». */
enum class Result { PHONE_OK, WATCH_LOCAL, NEED_PERMISSION }

/**
 * Démarre un trajet sur le téléphone quand il est joignable, sinon enregistre le trajet sur la
 * montre à partir du GPS.
 */
class WearTripRecorder(private val ctx: Context) {

    data class State(
        val recording: Boolean = false,
        val vehicleType: String = "",
        val startedAtMs: Long = 0L,
        val speedKmh: Float = 0f,
        val avgSpeedKmh: Float = 0f,
        val distanceKm: Float = 0f,
        val elevationGainM: Int = 0,
        val elevationLossM: Int = 0,
        val slopePct: Float = 0f,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state

    private val locationManager = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * One listener instance is passed to both requestLocationUpdates and removeUpdates, so stop
     * detaches exactly the subscription that start made.
     */
    private val listener = LocationListener(::onFix)
    /**
     * Uses the elapsed-realtime clock, the same clock as Location.elapsedRealtimeNanos, so the
     * average-speed hours compare like with like.
     */
    private var startNanos = 0L
    /**
     * Null means the next fix only anchors the first segment and produces no figures.
     */
    private var lastFix: Location? = null
    private var distanceM = 0.0
    private var gainM = 0.0
    private var lossM = 0.0

    /** Asks each connected phone to start the trip; without a phone the watch records itself. */
    suspend fun startViaPhone(ctx: Context): Result {
        // An ApiException from the node lookup or from any send makes the whole attempt count as
        // no phone; other exception types propagate to the caller.
        val phoneOk = try {
            val nodes = Wearable.getNodeClient(ctx).connectedNodes.await()
            val messages = Wearable.getMessageClient(ctx)
            // Sends go out one node at a time, each awaited before the next.
            nodes.forEach { messages.sendMessage(it.id, "/start_trip", ByteArray(0)).await() }
            // An empty node list means no phone, so the watch paths below are chosen.
            nodes.isNotEmpty()
        } catch (e: ApiException) {
            false
        }
        return when {
            phoneOk -> Result.PHONE_OK
            // Permission is checked only after the phone attempt fails, so a watch with a phone
            // never needs GPS access.
            ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED -> Result.NEED_PERMISSION
            else -> Result.WATCH_LOCAL
        }
    }

    // Only called once startViaPhone has found the location permission granted.
    fun start(vehicleType: String) {
        // All accumulators are reset so a second trip on the same recorder does not inherit the
        // first trip's distance, climb or anchor fix.
        startNanos = SystemClock.elapsedRealtimeNanos()
        lastFix = null
        distanceM = 0.0
        gainM = 0.0
        lossM = 0.0
        _state.value = State(recording = true, vehicleType = vehicleType, startedAtMs = System.currentTimeMillis())
        // Minimum interval of 1000 ms and minimum distance of 0 m, so fixes keep arriving at least
        // a second apart even when standing still.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, listener, Looper.getMainLooper())
    }

    fun stop(): State {
        // Unsubscribing first means no later fix can overwrite the State that is returned.
        locationManager.removeUpdates(listener)
        _state.value = _state.value.copy(recording = false)
        return _state.value
    }

    private fun onFix(fix: Location) {
        val prev = lastFix
        lastFix = fix
        // Only the first fix after start takes this return.
        if (prev == null) return
        val segmentM = prev.distanceTo(fix)
        val segmentSec = (fix.elapsedRealtimeNanos - prev.elapsedRealtimeNanos) / 1e9f
        // If either fix lacks altitude, the rise is 0: no climb or descent is added, and the slope
        // reads 0.
        val riseM = if (fix.hasAltitude() && prev.hasAltitude()) fix.altitude - prev.altitude else 0.0
        distanceM += segmentM
        // A negative rise is subtracted, so loss grows by its magnitude; for example, a rise of
        // -3.6 m adds 3.6 to lossM. A rise of 0 falls into the loss branch but changes nothing.
        if (riseM > 0) gainM += riseM else lossM -= riseM
        // There are 3.6e12 ns in an hour; a fix 20 s after start gives 2e10 / 3.6e12 ≈ 0.00556 h.
        // Slope is the segment's rise over its length, so 5 m over 100 m gives 5 %. Gain and loss
        // are truncated when published, so 4.6 m shows as 4.
        val hours = (fix.elapsedRealtimeNanos - startNanos) / 3.6e12f
        _state.value = _state.value.copy(
            speedKmh = when {
                // Reported speed is in m/s, so 5 m/s becomes 18 km/h.
                fix.hasSpeed() -> fix.speed * 3.6f
                // With no reported speed, the segment's length over its duration is used; two
                // fixes with the same timestamp give 0.
                segmentSec > 0 -> segmentM / segmentSec * 3.6f
                else -> 0f
            },
            avgSpeedKmh = if (hours > 0) (distanceM / 1000 / hours).toFloat() else 0f,
            distanceKm = (distanceM / 1000).toFloat(),
            elevationGainM = gainM.toInt(),
            elevationLossM = lossM.toInt(),
            slopePct = if (segmentM > 0) (riseM / segmentM * 100).toFloat() else 0f,
        )
    }
}
