/*
 * Orders users by session id in ascending order, placing users with no session id last.
 */
package app.analytics

import com.eltenix.analytics.internal.domain.User
import kotlin.comparisons.compareValues

class UserSessionComparator : Comparator<User> {
    override fun compare(user1: User, user2: User): Int {
        // A null id counts as Long.MAX_VALUE, so ids 5, null and 2 sort as 2, 5, null, and a null
        // ties with a real Long.MAX_VALUE.
        val sessionId1 = user1.sessionId ?: Long.MAX_VALUE
        val sessionId2 = user2.sessionId ?: Long.MAX_VALUE
        return compareValues(
            sessionId1,
            sessionId2
        )
    }

}
