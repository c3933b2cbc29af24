package com.eltatec.wear

/**
 * Envoie un trajet terminé au téléphone et attend la fin de l'envoi.
 * Le contexte utilisé est celui rattaché au [WearTripRecorder].
 */
suspend fun pushFinishedTripOnWear(
    recorder: WearTripRecorder,
    state: WearTripRecorder.State,
) {
    // Any exception thrown by pushFinishedTrip reaches the caller; nothing is caught here.
    WearTripSync.pushFinishedTrip(recorder.contextRef(), state)
}
