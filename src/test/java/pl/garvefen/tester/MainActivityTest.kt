/*
 * Launches MainActivity under Robolectric through a Compose rule, then checks that the running
 * application is a CienApplication and that the first screen shows the "Przygotuj CIEŃ" heading
 * and the "Dalej" button.
 */
package pl.garvefen.tester

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsWithTheTesterScreen() {
        assertTrue(ApplicationProvider.getApplicationContext<android.app.Application>() is CienApplication)
        compose.onNodeWithText("Przygotuj CIEŃ").assertExists()
        compose.onNodeWithText("Dalej").assertExists()
    }
}
