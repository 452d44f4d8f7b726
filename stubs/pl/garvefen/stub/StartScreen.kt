// The start command's runner, not a test of the app (its name keeps it out of `mvn test`): runs the
// real CienApplication and MainActivity under Robolectric against the tester server stand-in, taps
// "Dalej" and accepts the consent, prints what the screen shows before and after, and saves a
// screenshot when Robolectric's native graphics allow it.
package pl.garvefen.stub

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import pl.garvefen.tester.MainActivity
import pl.garvefen.tester.TesterViewModel

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartScreen {
    @get:Rule(order = 0) val stub = TesterStubRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun show(title: String) {
        compose.waitForIdle()
        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        println("==== $title\n" + texts.joinToString("\n") { "  $it" })
    }

    @Test
    fun start() {
        show("CIEŃ tester (serwer: ${stub.server.url})")
        compose.onNodeWithText("Dalej").performClick()
        compose.onNodeWithText("Rozumiem i zgadzam się").performClick()
        val model = ViewModelProvider(compose.activity)[TesterViewModel::class.java]
        val end = System.currentTimeMillis() + 60_000
        while (model.state.value.busy && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
        show("Po sprawdzeniu telefonu: ${model.state.value.stage}")
        val file = File(System.getProperty("user.dir"), "target/start-screen.png")
        runCatching {
            file.parentFile.mkdirs()
            // The window is FLAG_SECURE, so the view draws itself instead of being copied from the screen.
            val view = compose.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }.onSuccess { println("Zrzut ekranu: $file") }.onFailure { println("Bez zrzutu ekranu: $it") }
    }
}
