/*
 * Application that supplies WorkManager's configuration and, on startup, configures connection
 * discovery and update checks with one shared relay address and fingerprint.
 */
package pl.garvefen.tester

import android.app.Application
import androidx.work.Configuration
import pl.garvefen.connect.ConnectionDiscovery
import pl.garvefen.updates.UpdateChecks

class CienApplication : Application(), Configuration.Provider {
    // WorkManager starts on demand from this configuration, not from a manifest initializer.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        val relay = "https://relay.example"
        val fingerprint = "RU3FFrIWZI9PxptQRLBjNViWyB+XSu4eK5SOUHTOzfg="
        ConnectionDiscovery.configure(this, relay, fingerprint)
        // Update checks also receive a 64-character hex value that connection discovery does not
        // get.
        UpdateChecks.configure(
            this, relay, fingerprint,
            "a0ddf70bbef35d6e8168aa10f8a70db907be8adc29742fc7c5bc12a15e9b5c1e",
        )
    }
}
