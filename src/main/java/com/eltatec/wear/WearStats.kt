/*
 * Turns the phone's trip-stats messages into TripStats snapshots held in one process-wide state
 * flow. The listener service parses each message on the trip-stats path and overwrites the flow's
 * value, so collectors only ever see the latest snapshot, or null before the first message.
 */
package com.eltatec.wear

import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.WearableListenerService
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

/** Live figures of a trip recorded by the phone. */
data class TripStats(
    val recording: Boolean,
    val speedKmh: Float,
    val avgSpeedKmh: Float,
    val distanceKm: Float,
    val elevationGainM: Int,
    val elevationLossM: Int,
    val slopePct: Float,
    val durationSec: Long,
    val vehicleType: String,
)

/** Latest stats sent by the phone; null until it says something. */
object WearStatsRepository {
    val flow = MutableStateFlow<TripStats?>(null)
}

/** Receives the phone's `/trip_stats` messages (JSON) and hands them to [WearStatsRepository]. */
class WearStatsListenerService : WearableListenerService() {

    override fun onMessageReceived(event: MessageEvent) {
        // Messages on any other path return here and leave the current snapshot untouched.
        if (event.path != "/trip_stats") return
        // A missing or mistyped key makes a JSONObject getter throw while the TripStats arguments
        // are built, so the flow keeps its previous value.
        val o = JSONObject(String(event.data, Charsets.UTF_8))
        WearStatsRepository.flow.value = TripStats(
            recording = o.getBoolean("recording"),
            speedKmh = o.getDouble("speedKmh").toFloat(),
            avgSpeedKmh = o.getDouble("avgSpeedKmh").toFloat(),
            distanceKm = o.getDouble("distanceKm").toFloat(),
            elevationGainM = o.getInt("elevationGainM"),
            elevationLossM = o.getInt("elevationLossM"),
            slopePct = o.getDouble("slopePct").toFloat(),
            durationSec = o.getLong("durationSec"),
            vehicleType = o.getString("vehicleType"),
        )
    }
}
