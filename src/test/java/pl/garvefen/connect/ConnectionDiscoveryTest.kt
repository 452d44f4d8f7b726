package pl.garvefen.connect

import android.app.NotificationManager
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.IOException
import java.security.Signature
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers.getStaticField
import org.robolectric.util.ReflectionHelpers.setStaticField
import pl.garvefen.alpha.AlphaCrypto
import pl.garvefen.alpha.AlphaHttp
import pl.garvefen.alpha.BackendEndpoint
import pl.garvefen.alpha.ConnectionResolver
import pl.garvefen.alpha.ConnectionState
import pl.garvefen.stub.TesterStubRule
import pl.garvefen.tester.MainActivity
import pl.garvefen.updates.runWorker

/**
 * ConnectionWorker → ConnectionDiscovery.refresh, notifications, ConnectionNotice on the
 * tester screen. The app's resolver wants the maker's key and host, neither here: the test swaps in
 * one with its own key, fed by the test, probing the server stand-in on loopback.
 */
@RunWith(RobolectricTestRunner::class)
class ConnectionDiscoveryTest {
    @get:Rule(order = 0) val stub = TesterStubRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val app get() = compose.activity
    private val notifications get() = app.getSystemService(NotificationManager::class.java)
    private val posted get() = shadowOf(notifications).allNotifications
    private val maker = AlphaCrypto.keyPair()
    private val pin = AlphaCrypto.b64(ByteArray(32) { 7 })
    private val backend = "https://backend.example"
    private val alternate = "https://alt-route.trycloudflare.com"
    private val answering = mutableSetOf<String>()
    private var published: String? = null
    private var now = System.currentTimeMillis() / 1000

    // The object outlives this test's application: what it held goes back afterwards.
    private val discovery = ConnectionDiscovery::class.java
    private val held = getStaticField<MutableState<ConnectionState>>(discovery, "stateHolder")
    private val kept = listOf("app", "engine").associateWith { getStaticField<Any>(discovery, it) } to held.value

    @Before fun testResolver() {
        setStaticField(discovery, "app", app.application)
        setStaticField(discovery, "engine", ConnectionResolver(
            BackendEndpoint(backend, pin), AlphaCrypto.b64(maker.public.encoded), "cien-test", 1,
            fetch = { published ?: throw IOException("offline") },
            probe = { it.url in answering && AlphaHttp(stub.server.url, stub.server.pin, routing = false).health().getString("status") == "ok" },
            persist = {}, clock = { now },
        ))
    }

    @After fun restore() {
        kept.first.forEach { (name, value) -> setStaticField(discovery, name, value) }
        held.value = kept.second
    }

    private fun refresh() = runWorker(app, ::ConnectionWorker)
    private fun text(text: String) = compose.onNodeWithText(text)

    private fun publish(version: Long, message: String, vararg urls: String) {
        val payload = JSONObject().put("schema", 1).put("serviceId", "cien-test").put("version", version)
            .put("issuedAt", now).put("expiresAt", now + 86_400).put("message", message).put("installUrl", "${urls.last()}/install")
            .put("endpoints", JSONArray(urls.map { JSONObject().put("url", it).put("pins", JSONArray(listOf(pin))) })).toString().toByteArray()
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(maker.private); update("CIEN-CONNECTION-V1\n".toByteArray()); update(payload); sign()
        }
        published = JSONObject().put("payload", AlphaCrypto.b64(payload)).put("signature", AlphaCrypto.b64(signature)).toString()
    }

    @Test
    fun offlineWhenNoRouteAnswersNotifiedOncePerOutage() {
        refresh()
        assertEquals(false, ConnectionDiscovery.state.online)
        assertEquals("CIEŃ jest chwilowo niedostępny", posted.single().extras.getCharSequence("android.title").toString())
        text("Sprawdzamy dostępne adresy. Nie odinstalowuj aplikacji ani nie kasuj danych.").assertExists()
        text("Nie pokazuj ponownie tej wersji").assertDoesNotExist()
        val work = WorkManager.getInstance(app)
        work.cancelUniqueWork("connection-discovery-now").result.get()
        text("Sprawdź ponownie").performClick()
        assertEquals(WorkInfo.State.ENQUEUED, work.getWorkInfosForUniqueWork("connection-discovery-now").get().single().state)

        // Back online once the failed route's 30 s rest is over: the notice goes.
        answering += backend
        now += 31
        refresh()
        assertEquals(true, ConnectionDiscovery.state.online)
        assertEquals(0, posted.size)
        text("Sprawdź ponownie").assertDoesNotExist()

        answering.clear()
        now += 61
        refresh()
        assertEquals(1, posted.size)
        notifications.cancelAll()
        refresh()
        assertEquals(0, posted.size)
    }

    @Test
    fun alternateRouteThenAdminMessageDismissedByVersion() {
        publish(2, "Główny adres ma przerwę.", backend, alternate)
        answering += alternate
        refresh()
        assertEquals(ConnectionState(true, true, "Główny adres ma przerwę.", "$alternate/install", 2), ConnectionDiscovery.state)
        assertEquals("Komunikat o połączeniu Cienia", posted.single().extras.getCharSequence("android.title").toString())
        text("Połączono przez adres zapasowy").assertExists()
        text("Nie pokazuj ponownie tej wersji").assertDoesNotExist()
        text("Pobierz aplikację LAMPA").performClick()
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "$alternate/install", install.action to install.dataString)

        notifications.cancelAll()
        publish(3, "Nowy komunikat.", backend)
        answering += backend
        refresh()
        assertEquals(1, posted.size)
        text("Komunikat administratora").assertExists()
        text("Nie pokazuj ponownie tej wersji").performClick()
        text("Nowy komunikat.").assertDoesNotExist()

        // The same version neither notifies nor shows again; a newer one does both.
        notifications.cancelAll()
        refresh()
        text("Nowy komunikat.").assertDoesNotExist()
        publish(4, "Jeszcze jeden.", backend)
        refresh()
        assertEquals(1, posted.size)
        text("Jeszcze jeden.").assertExists()
    }
}
