/*
 * Serialises a finished watch trip's State to JSON and writes it to the Wearable data layer as an
 * urgent data item, suspending until Play services accepts it. The payload carries startedAtMs and
 * omits durationSec, unlike the phone's stats messages.
 */
package com.eltatec.wear

import android.content.Context
import com.google.android.gms.wearable.PutDataRequest
import com.google.android.gms.wearable.Wearable
import kotlinx.coroutines.tasks.await
import org.json.JSONObject

/** Hands finished watch trips to Play services' data layer, which delivers them to the phone. */
object WearTripSync {

    suspend fun pushFinishedTrip(ctx: Context, state: WearTripRecorder.State) {
        val json = JSONObject()
            .put("recording", state.recording)
            .put("vehicleType", state.vehicleType)
            .put("startedAtMs", state.startedAtMs)
            .put("speedKmh", state.speedKmh.toDouble())
            .put("avgSpeedKmh", state.avgSpeedKmh.toDouble())
            .put("distanceKm", state.distanceKm.toDouble())
            .put("elevationGainM", state.elevationGainM)
            .put("elevationLossM", state.elevationLossM)
            .put("slopePct", state.slopePct.toDouble())
        // The path is keyed by the start time, so each trip gets its own item; urgent items are
        // sent without the data layer's usual delay.
        val request = PutDataRequest.create("/finished_trip/${state.startedAtMs}")
            .setData(json.toString().toByteArray(Charsets.UTF_8))
            .setUrgent()
        // A failed put is rethrown by await to the caller.
        Wearable.getDataClient(ctx).putDataItem(request).await()
    }
}
