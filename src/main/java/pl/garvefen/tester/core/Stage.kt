/*
 * Lists six stages; no transitions between them are defined here.
 */
package pl.garvefen.tester.core

enum class Stage { UNTESTED, TESTING, REJECTED, WAITING_ADMIN, APPROVED, DOWNLOADING }
