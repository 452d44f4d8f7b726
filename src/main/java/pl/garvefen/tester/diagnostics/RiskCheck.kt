/*
 * Carries one check's id, title, state and detail; if omitted, values is empty, required is true
 * and blocks is false.
 */
package pl.garvefen.tester.diagnostics

data class RiskCheck(
    val id: String,
    val title: String,
    val state: RiskState,
    val detail: String,
    val values: List<String> = emptyList(),
    val required: Boolean = true,
    val blocks: Boolean = false,
)
