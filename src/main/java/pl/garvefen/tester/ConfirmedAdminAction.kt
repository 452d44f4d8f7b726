/*
 * Re-checks an admin action payload against the latest AdminOverview just before sending, so
 * nothing goes out if the state changed during confirmation. The view must belong to the same
 * identity and must not have lapsed. The action string then selects which role, device or
 * invitation condition must hold, and any failure throws AdminActionNotSentException.
 */
package pl.garvefen.tester

import org.json.JSONObject

object ConfirmedAdminAction {
    fun validate(view: AdminOverview, payload: JSONObject, self: AdminIdentity, now: Long) {
        // Shadows Kotlin's require, so every failed check throws AdminActionNotSentException with
        // one shared message.
        fun require(ok: Boolean) {
            if (!ok) throw AdminActionNotSentException("Stan zmienił się podczas potwierdzania. Niczego nie wysłano. Sprawdź aktualne ustawienia i potwierdź wybrane działanie ponownie.")
        }
        require(view.self.id == self.id && view.self.keyId == self.keyId && view.remainingSeconds(now) > 0)
        when (payload.getString("action")) {
            "policy" -> require(
                view.administrator && view.policy != null &&
                    view.policy.revision == payload.getLong("expectedRevision"),
            )

            "invite" -> require(
                view.administrator &&
                    view.devices.any {
                        // The target must be a listed device with a matching key that is not
                        // already an administrator.
                        it.id == payload.getString("target") &&
                            it.keyId == payload.getString("targetKeyId") &&
                            !it.administrator
                    },
            )

            "accept", "decline" -> require(
                view.incoming.any {
                    // Accept and decline share this check: only a pending incoming invitation that
                    // has not yet expired can be answered.
                    it.id == payload.getString("inviteId") &&
                        it.status == "pending" && it.expiresAt > now
                },
            )

            "cancel" -> require(
                view.administrator &&
                    view.outgoing.any {
                        it.id == payload.getString("inviteId") &&
                            it.status == "pending" && it.expiresAt > now
                    },
            )

            "resign" -> require(view.administrator && view.canResign)
            "web_link" -> require(view.administrator)
            else ->
                throw AdminActionNotSentException(
                    "Nieznane działanie administratora. Niczego nie wysłano.",
                )
        }
    }
}
