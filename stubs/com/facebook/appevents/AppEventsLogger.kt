// Stand-in for the Facebook ad-events logger: it only records what is logged, nothing is sent.
package com.facebook.appevents

import android.content.Context
import android.os.Bundle

class AppEventsLogger private constructor() {

    fun logEvent(eventName: String, valueToSum: Double, parameters: Bundle) {
        // The parameters Bundle is ignored.
        loggedEvents.add(Pair(eventName, valueToSum))
    }

    companion object {
        /** Every event logged so far: its name and amount. */
        val loggedEvents = ArrayList<Pair<String, Double>>()

        @JvmStatic
        fun newLogger(context: Context): AppEventsLogger = AppEventsLogger()
    }
}
