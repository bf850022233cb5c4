/*
 * The application the tests host the app in (robolectric.properties names it): the app's own
 * Application plus the device parts Robolectric lacks, installed before the app runs.
 */
package com.telvono.app.host

import android.app.Application

class HostApplication : Application() {
    override fun onCreate() {
        StandInKeyStore.install()
        StandInCamera.install()
        super.onCreate()
    }
}
