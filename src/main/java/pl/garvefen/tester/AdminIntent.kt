package pl.garvefen.tester

import org.json.JSONObject

/**
 * An action chosen in the administration panel and waiting for confirmation. title and
 * explanation are shown in the dialog; payload carries "action" and its parameters.
 */
data class AdminIntent(
    val title: String,
    val explanation: String,
    val payload: JSONObject,
)
