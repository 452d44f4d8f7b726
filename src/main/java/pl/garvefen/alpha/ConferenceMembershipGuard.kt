/*
 * Keeps the roster that one participant has accepted for a group, along with its epoch. accept
 * only takes a roster sent by the host with a higher epoch, whose members were all invited and
 * which still lists this participant's and the host's known nonces. transfer needs a prior accept,
 * because it reads current.
 */
package pl.garvefen.alpha

class ConferenceMembershipGuard(
    private val group: String,
    private var host: String,
    private val self: String,
    private var invited: Set<String>,
    private val selfNonce: String,
    private var hostNonce: String,
) {
    private var epoch = 0
    private var current: ConferenceMembership? = null

    fun accept(sender: String, m: ConferenceMembership) {
        require(sender == host && m.host == host && m.group == group && m.epoch > epoch)
        require(m.members.keys.all(invited::contains) &&
            m.members[self] == selfNonce && m.members[host] == hostNonce)
        epoch = m.epoch
        current = m
    }

    // The host leaves; the lowest remaining id must take over with a fresh salt.
    fun transfer(sender: String, previousDigest: String, m: ConferenceMembership) {
        val before = requireNotNull(current)
        val retained = before.members - host
        require(sender == host && previousDigest == before.digest && retained.size >= 2)
        // The epoch must rise by exactly one and the members map must equal the retained map
        // exactly, so nobody joins and no nonce changes during a handover.
        require(m.group == group && m.epoch == epoch + 1 &&
            m.host == retained.keys.min() && m.members == retained &&
            m.members[self] == selfNonce && m.salt != before.salt)
        invited = invited - host
        host = m.host
        hostNonce = m.members.getValue(host)
        epoch = m.epoch
        current = m
    }
}
