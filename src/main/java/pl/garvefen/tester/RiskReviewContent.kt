/*
 * Builds the risk review screen as a single scrolling column drawn from the activity's current
 * outcome. The title, description, warning and consent header always show. Once an outcome exists,
 * its summary, one card per check, a collapsible package list, a details toggle and the actions
 * follow. The cancel button closes the activity in every state.
 */
package pl.garvefen.tester

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class RiskReviewContent(
    private val activity: RiskReviewActivity,
) {
    @Composable
    operator fun invoke() {
        Surface(modifier = Modifier.fillMaxSize()) {
            val requestConsent = rememberTesterConsentRequest()
            // Remembered with no key, so the package list stays open or closed across outcome
            // changes, unlike showDetails below.
            val showPackages = remember { mutableStateOf(false) }
            // Reset whenever the outcome changes
            val showDetails = remember(activity.outcome) { mutableStateOf(false) }
            LazyColumn(
                modifier = Modifier
                    .safeDrawingPadding()
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                item { RiskReviewTitle() }
                item { RiskReviewDescription() }
                item { RiskReviewWarning() }
                item { RiskReviewHeader(activity, requestConsent) }
                // Copying the outcome into a local lets the null check smart-cast it. Every lambda
                // below then sees that same non-null outcome.
                val outcome = activity.outcome
                if (outcome != null) {
                    item { RiskReviewOutcomeSummary(outcome) }
                    // Rows are keyed by check id, so ids must be unique within one report;
                    // LazyColumn rejects duplicate keys.
                    items(
                        count = outcome.report.checks.size,
                        key = { index -> outcome.report.checks[index].id },
                        contentType = { null },
                    ) { index ->
                        val check = outcome.report.checks[index]
                        Card { RiskCheckDetails(check) }
                    }
                    item { RiskReviewPackagesHeader(showPackages, outcome) }
                    // Package rows exist only while expanded and, having no key, are tracked by
                    // index position.
                    if (showPackages.value) {
                        items(
                            count = outcome.report.packages.size,
                            contentType = { null },
                        ) { index ->
                            Text(
                                text = outcome.report.packages[index],
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    item { RiskReviewDetailsToggle(showDetails) }
                    item { RiskReviewActions(activity, outcome, showDetails) }
                }
                item {
                    TextButton(
                        onClick = {
                            activity.setResult(Activity.RESULT_CANCELED)
                            activity.finish()
                        },
                    ) {
                        Text("Anuluj")
                    }
                }
            }
        }
    }
}
