/*
 * Robolectric shadow that replaces Wearable's static client getters with fields the test fills in,
 * so the code under test reaches mocks. It applies only to tests that list it in @Config and also
 * instrument the wearable package.
 */
package com.eltatec.wear

import android.content.Context
import com.google.android.gms.wearable.DataClient
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.NodeClient
import com.google.android.gms.wearable.Wearable
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Plays Play services' data layer, which these machines lack: hands the app the test's clients. */
@Implements(Wearable::class)
class ShadowWearable {
    companion object {
        /**
         * The fields are lateinit, so a getter called before its field is assigned throws
         * UninitializedPropertyAccessException.
         */
        lateinit var nodes: NodeClient
        lateinit var messages: MessageClient
        lateinit var data: DataClient

        @JvmStatic @Implementation fun getNodeClient(ctx: Context) = nodes
        @JvmStatic @Implementation fun getMessageClient(ctx: Context) = messages
        @JvmStatic @Implementation fun getDataClient(ctx: Context) = data
    }
}
