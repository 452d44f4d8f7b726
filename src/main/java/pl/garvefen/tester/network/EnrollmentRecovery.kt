/*
 * Runs resume and calls register only after a 404 with exactly that message. Every other error,
 * including other ApiErrors, propagates.
 */
package pl.garvefen.tester.network

object EnrollmentRecovery {
    fun resumeOrRegister(resume: () -> Unit, register: () -> Unit) {
        try {
            resume()
        } catch (error: ApiError) {
            // Wyłącznie formalnie nieznane zgłoszenie otwiera nową rejestrację.
            if (error.status != 404 || error.message != "Nieznane zgłoszenie") throw error
            register()
        }
    }
}
