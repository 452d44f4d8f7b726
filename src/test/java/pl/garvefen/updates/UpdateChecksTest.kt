/*
 * Runs ReleaseWorker against the stub server's catalog and checks three things: what
 * UpdateChecks.available lists, which notifications are posted, and the update card on
 * MainActivity. The worker lists only the tester's own release, and posts a notification only when
 * a newer version is listed. A catalog that offers less than the listed version makes it retry.
 * Installing the listed version clears both the listing and the notification. The listing is
 * process-wide state, so it is reset after each test.
 */
package pl.garvefen.updates

import android.app.NotificationManager
import android.content.pm.PackageInfo
import androidx.compose.runtime.MutableState
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.work.ListenableWorker.Result
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import pl.garvefen.alpha.AppRelease
import pl.garvefen.stub.TesterStubRule
import pl.garvefen.tester.MainActivity

/** ReleaseWorker → UpdateChecks.refresh against the server's catalog, notifications, the card. */
@RunWith(RobolectricTestRunner::class)
class UpdateChecksTest {
    /**
     * Order 0 starts the stub server before MainActivity is launched.
     */
    @get:Rule(order = 0) val stub = TesterStubRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val app get() = compose.activity
    /**
     * Notifications that are currently posted, read through the notification manager's shadow, so
     * cancelAll empties this list.
     */
    private val posted get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun check() = runWorker(app, ::ReleaseWorker)
    private fun publish(pkg: String, version: Long) = stub.server.publish(pkg, version, "v$version", ByteArray(100))
    private fun install(pkg: String, version: Long) =
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg; longVersionCode = version })
    private fun listed() = UpdateChecks.available.map { it.packageName to it.versionCode }

    // The list lives in a process-wide object that outlasts this test's application.
    @After fun forget() {
        // Reaches the static backing field of the available delegate by reflection and empties it.
        ReflectionHelpers.getStaticField<MutableState<List<AppRelease>>>(UpdateChecks::class.java, "available\$delegate").value = emptyList()
    }

    @Test
    fun workerListsThisAppsUpdateOnceAndRefusesARollback() {
        // The communicator is installed at 3 while 9 is published, yet only the tester's release
        // is listed.
        install("pl.garvefen.communicator", 3)
        publish("pl.garvefen.tester", 25)
        publish("pl.garvefen.communicator", 9)
        assertEquals(Result.success(), check())
        // The tester lists only itself, at the version the signed catalog names.
        assertEquals(listOf("pl.garvefen.tester" to 25L), listed())
        assertEquals("Dostępna aktualizacja testera", posted.single().extras.getCharSequence("android.title").toString())

        app.getSystemService(NotificationManager::class.java).cancelAll()
        // Checking again at the same version posts nothing new.
        check()
        assertEquals(0, posted.size)
        publish("pl.garvefen.tester", 24)
        // A catalog naming 24, below the listed 25, makes the worker return retry and keeps 25
        // listed.
        assertEquals(Result.retry(), check())
        assertEquals(listOf("pl.garvefen.tester" to 25L), listed())
        publish("pl.garvefen.tester", 26)
        check()
        assertEquals(1, posted.size)

        // Once installed, the update and its notification are gone.
        install(app.packageName, 26)
        // With version 26 installed, the listing and its notification are cleared.
        check()
        assertEquals(emptyList<Any>(), listed())
        assertEquals(0, posted.size)
    }

    @Test
    fun cardOpensTheUpdateScreen() {
        publish("pl.garvefen.tester", 25)
        publish("pl.garvefen.communicator", 9)
        check()
        // The card shows the installed 24 and the available 25, and its button starts
        // UpdateActivity with the tester as target.
        compose.onNodeWithText("Zainstalowana wersja: 24 · Dostępna: 25").assertExists()
        compose.onNodeWithText("Pobierz i sprawdź").performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(UpdateActivity::class.java.name to "pl.garvefen.tester", started.component?.className to started.getStringExtra("target"))
    }
}
