package pl.garvefen.tester

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import pl.garvefen.tester.diagnostics.RiskChecks
import pl.garvefen.updates.UpdateChecks

class MainActivity : ComponentActivity() {
  /**
   * This is a counter rather than a flag, so each admin-request intent changes the value and
   * recomposes, even if the same request repeats.
   */
  var openAdministrator by mutableStateOf(0)
    private set

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // This runs on every onCreate, including recreation after a configuration change.
    UpdateChecks.configure(
      this,
      "https://updates.example",
      "RU3FFrIWZI9PxptQRLBjNViWyB+XSu4eK5SOUHTOzfg=",
      "a0ddf70bbef35d6e8168aa10f8a70db907be8adc29742fc7c5bc12a15e9b5c1e"
    )
    if (intent.getBooleanExtra("open_admin_requests", false)) openAdministrator++
    window.addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
    enableEdgeToEdge()
    setContent {
      MaterialTheme(
        colorScheme = darkColorScheme(
          primary = Color(0xFF9EEBCF),
          background = Color(0xFF101916),
          surface = Color(0xFF18241F),
          onSurface = Color(0xFFE6F0EA)
        )
      ) {
        TesterScreen(openAdministrator = openAdministrator)
      }
    }
  }

  override fun onResume() {
    super.onResume()
    // Risk checks run again every time the activity returns to the foreground.
    RiskChecks.onResume(this)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Later intent reads see this newest intent rather than the launch one.
    setIntent(intent)
    if (intent.getBooleanExtra("open_admin_requests", false)) openAdministrator++
  }
}
