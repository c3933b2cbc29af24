/*
 * Drives WearMainActivity's Compose UI under Robolectric through each start path: phone present,
 * no phone with and without GPS permission, recording on the watch from simulated fixes, stopping
 * with and without a data layer, and phone trips mirrored from messages. Tests without
 * ShadowWearable run against Wearable with no Play services, so starting falls through to the
 * watch paths. Outcomes are judged by which texts are on screen.
 */
package com.eltatec.wear

import android.Manifest
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.DataClient
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.NodeClient
import com.google.android.gms.wearable.PutDataRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.ArgumentMatchers.any
import org.mockito.Mockito.mock
import org.mockito.Mockito.timeout
import org.mockito.Mockito.verify
import org.mockito.Mockito.`when`
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class WearMainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<WearMainActivity>()

    /**
     * The repository is a process-wide object, so a phone trip from an earlier test would
     * otherwise show on this test's screen.
     */
    @Before fun noPhoneTrip() { WearStatsRepository.flow.value = null }

    /**
     * Exact-text match over all nodes, so it passes whatever the number of matching nodes, whereas
     * onNodeWithText fails unless exactly one matches.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Throws a timeout if the text has not appeared within 5 seconds.
     */
    private fun waitFor(text: String) = rule.waitUntil(5_000) { shows(text) }

    /** No phone answers and GPS is allowed: Démarrer asks for the activity, then [choice] starts it. */
    private fun recordOnWatch(choice: String) {
        // The permission must be granted before the click, because starting reads it only after
        // the phone attempt fails.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        rule.onNodeWithText("Démarrer").performClick()
        waitFor("Quelle activité ?")
        rule.onNodeWithText(choice).performClick()
        rule.waitForIdle()
    }

    /** The phone sends its trip's stats, as Play services would hand them to the app. */
    private fun phoneSends(path: String, json: String) {
        val event = object : MessageEvent {
            override fun getRequestId() = 0
            override fun getPath() = path
            override fun getSourceNodeId() = "phone"
            override fun getData() = json.toByteArray()
        }
        // A real service instance is built and its handler is called directly, so the production
        // JSON parsing feeds the repository.
        Robolectric.buildService(WearStatsListenerService::class.java).create().get().onMessageReceived(event)
        rule.waitForIdle()
    }

    /**
     * Fixed figures used by the mirroring checks; for example, distanceKm 3.25 is expected on
     * screen as "3.3 km".
     */
    private fun stats(vehicle: String, recording: Boolean = true, speedKmh: Double = 18.5) =
        """{"recording":$recording,"speedKmh":$speedKmh,"avgSpeedKmh":15.0,"distanceKm":3.25,"elevationGainM":42,
            "elevationLossM":7,"slopePct":-2.5,"durationSec":600,"vehicleType":"$vehicle"}"""

    @Test fun opensOnIdleScreen() {
        assertTrue(shows("EltaTec"))
        assertTrue(shows("Vélo / marche"))
        assertTrue(shows("Démarrer"))
    }

    @Test @Config(shadows = [ShadowWearable::class], instrumentedPackages = ["com.google.android.gms.wearable"])
    fun startWithPhoneSendsStartTripToIt() {
        val phone = mock(Node::class.java)
        `when`(phone.id).thenReturn("phone-1")
        ShadowWearable.nodes = mock(NodeClient::class.java)
        `when`(ShadowWearable.nodes.connectedNodes).thenReturn(Tasks.forResult(listOf(phone)))
        ShadowWearable.messages = mock(MessageClient::class.java)
        // A completed task lets each awaited send finish at once.
        `when`(ShadowWearable.messages.sendMessage(any(), any(), any())).thenReturn(Tasks.forResult(1))

        rule.onNodeWithText("Démarrer").performClick()
        waitFor("Envoyé au téléphone…")
        // Checks the exact node id, path and empty payload.
        verify(ShadowWearable.messages).sendMessage("phone-1", "/start_trip", ByteArray(0))
    }

    @Test fun startWithoutPhoneNorPermissionAsksForGps() {
        rule.onNodeWithText("Démarrer").performClick()
        waitFor("Autorise GPS sur la montre")
        // Play services' failure resumes the click's coroutine on its own thread under the test rule.
        rule.waitUntil(5_000) { shadowOf(rule.activity).lastRequestedPermission != null }
        // Fine location is requested together with coarse location.
        val asked = shadowOf(rule.activity).lastRequestedPermission.requestedPermissions.toList()
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), asked)
    }

    @Test fun startWithoutPhoneOffersActivitiesAndCancelGoesBack() {
        recordOnWatch("Annuler")
        assertTrue(shows("Démarrer"))
        assertFalse(shows("Quelle activité ?"))
    }

    @Test fun watchRecordingShowsLiveFigures() {
        recordOnWatch("🚴 Vélo")
        gpsFix(0, 0, 100.0)
        gpsFix(20, 1, 105.0)
        // The fixes carry no speed, so the shown speed is one step over 20 s, expressed in km/h to
        // one decimal.
        assertTrue(shows(String.format("%.1f", STEP_M / 20 * 3.6f)))
        assertTrue(shows("km/h"))
        assertTrue(shows("0.1 km"))
        assertTrue(shows("+5 m"))
        assertTrue(shows("+${String.format("%.1f", 5 / STEP_M * 100)} %"))

        rule.onNodeWithText("Arrêter").performClick()
        waitFor("Démarrer")
        // A second trip on the same screen checks that walking is shown as a pace rather than a
        // speed.
        recordOnWatch("🚶 Marche")
        gpsFix(0, 0, 100.0)
        // 1.25 m/s is 4.5 km/h, and 60 / 4.5 = 13.33 minutes per km, shown as 13:20.
        gpsFix(10, 1, 100.0, speedMs = 1.25f)
        assertTrue(shows("13:20"))
        assertTrue(shows("min/km"))
    }

    @Test @Config(shadows = [ShadowWearable::class], instrumentedPackages = ["com.google.android.gms.wearable"])
    fun stopPutsTheFinishedTripInTheDataLayer() {
        ShadowWearable.nodes = mock(NodeClient::class.java)
        // With no connected node the start falls to the watch path, given the permission granted
        // by recordOnWatch.
        `when`(ShadowWearable.nodes.connectedNodes).thenReturn(Tasks.forResult(emptyList()))
        ShadowWearable.data = mock(DataClient::class.java)
        `when`(ShadowWearable.data.putDataItem(any())).thenReturn(Tasks.forResult(null))
        recordOnWatch("🚴 Vélo")
        gpsFix(0, 0, 100.0)
        gpsFix(20, 1, 105.0)

        rule.onNodeWithText("Arrêter").performClick()
        waitFor("Démarrer")
        val put = ArgumentCaptor.forClass(PutDataRequest::class.java)
        // The push runs in a coroutine after the Stop click, so verification waits up to 5 s for
        // it.
        verify(ShadowWearable.data, timeout(5_000)).putDataItem(put.capture())
        val trip = JSONObject(String(put.value.data!!))
        // The item path must embed the trip's own start time.
        assertEquals("/finished_trip/${trip.getLong("startedAtMs")}", put.value.uri.path)
        assertTrue(put.value.isUrgent)
        // One segment gives one step of distance, and the rise from 100 to 105 m gives a gain of
        // 5.
        assertEquals(STEP_M / 1000.0, trip.getDouble("distanceKm"), 0.0001)
        assertEquals(5, trip.getInt("elevationGainM"))
    }

    /**
     * With no shadow the data-layer push fails; the screen must still return to idle, and
     * something must be logged under the activity's tag.
     */
    @Test fun stopWithoutPlayServicesStillReturnsToIdle() {
        recordOnWatch("🚴 Vélo")
        rule.onNodeWithText("Arrêter").performClick()
        waitFor("Démarrer")
        rule.waitUntil(5_000) { ShadowLog.getLogsForTag("WearMainActivity").isNotEmpty() }
    }

    @Test fun phoneTripIsMirrored() {
        phoneSends("/trip_stats", stats("BICYCLE"))
        // The phone's speed, distance, gain and negative slope appear as sent, rounded to one
        // decimal.
        for (text in listOf("18.5", "km/h", "3.3 km", "+42 m", "-2.5 %")) assertTrue(text, shows(text))
        phoneSends("/trip_stats", stats("PEDESTRIAN", speedKmh = 5.0))
        // A walking trip at 5 km/h shows a pace of 60 / 5 = 12:00 min/km.
        assertTrue(shows("12:00"))
        assertTrue(shows("min/km"))
        // A message with recording false takes the screen back to idle.
        phoneSends("/trip_stats", stats("PEDESTRIAN", recording = false))
        assertTrue(shows("Démarrer"))
        // A message on another path must not bring the phone trip back.
        phoneSends("/other", stats("BICYCLE"))
        assertTrue(shows("Démarrer"))
    }

    @Test fun motorisedPhoneTripShowsOnlyANotice() {
        // A car trip shows only a notice, with no speed figures.
        phoneSends("/trip_stats", stats("CAR"))
        assertTrue(shows("Mode véhicule motorisé"))
        assertFalse(shows("km/h"))
    }
}
