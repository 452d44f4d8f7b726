/*
 * A single titled check result with its three-state finding and detail text.
 */
package pl.garvefen.tester.core

data class Check(val id: String, val title: String, val finding: Finding, val detail: String)
