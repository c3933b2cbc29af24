/*
 * Feeds simulated GPS fixes through Robolectric's LocationManager into a real WearTripRecorder and
 * checks its figures. Expectations are built from STEP_M, which Location itself computes for a
 * 0.001° latitude step, so they follow the platform's distance formula.
 */
package com.eltatec.wear

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Metres between two fixes 0.001° of latitude apart on the equator. */
val STEP_M = FloatArray(1).also { Location.distanceBetween(0.0, 0.0, 0.001, 0.0, it) }[0]

/** The GPS gives a fix [secs] seconds after the previous one, [steps] × 0.001° north of the start. */
fun gpsFix(secs: Long, steps: Int, altitudeM: Double, speedMs: Float? = null) {
    // Idling the paused main looper advances SystemClock by secs, and the fix is stamped after
    // that, so consecutive fixes differ by exactly secs.
    val looper = shadowOf(Looper.getMainLooper())
    looper.idleFor(Duration.ofSeconds(secs))
    val fix = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = steps * 0.001
        altitude = altitudeM
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        // Speed is set only when given, so otherwise hasSpeed is false and the recorder derives
        // speed from the segment.
        speedMs?.let { speed = it }
    }
    val app = ApplicationProvider.getApplicationContext<Application>()
    // The simulated fix goes to GPS listeners, and idling the looper runs the callback that was
    // posted to the main looper.
    shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(fix)
    looper.idle()
}

@RunWith(RobolectricTestRunner::class)
class WearTripRecorderTest {

    @Test fun figuresFromFixesThatClimbAndDescend() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val recorder = WearTripRecorder(app)
        recorder.start("BICYCLE")

        gpsFix(0, 0, 100.0)
        // The first fix only anchors. Here the rise of 4.6 m over 10 s truncates to a gain of 4.
        gpsFix(10, 1, 104.6)
        with(recorder.state.value) {
            assertEquals(STEP_M / 10 * 3.6f, speedKmh, 0.01f) // no speed in the fix: segment over time
            assertEquals(4, elevationGainM)
            assertEquals(4.6f / STEP_M * 100, slopePct, 0.01f)
        }
        // A drop of 3.6 m truncates to a loss of 3, and the reported 5 m/s gives 18 km/h.
        gpsFix(10, 2, 101.0, speedMs = 5f)
        val final = recorder.stop()
        // This fix arrives after stop and must change nothing.
        gpsFix(10, 3, 90.0)

        assertEquals(final, recorder.state.value) // no fix counts once stopped
        with(final) {
            assertEquals(false, recording)
            assertEquals("BICYCLE", vehicleType)
            assertEquals(18f, speedKmh, 0.01f)
            assertEquals(2 * STEP_M / 1000, distanceKm, 0.0001f)
            // The average is two steps over the 20 s since start, because the first fix advanced
            // the clock by 0 s.
            assertEquals(2 * STEP_M / 1000 / (20 / 3600f), avgSpeedKmh, 0.1f)
            assertEquals(4, elevationGainM)
            assertEquals(3, elevationLossM)
            assertEquals(-3.6f / STEP_M * 100, slopePct, 0.01f)
        }
    }
}
