/*
 * Carries the numeric status from a rejected server call with its message.
 */
package pl.garvefen.tester.network

class ApiError(val status: Int, message: String) : Exception(message)
