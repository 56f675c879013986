/*
 * One serializable scoreboard row; missing JSON fields decode to zero and null.
 */
package app.scores

import kotlinx.serialization.Serializable

@Serializable
data class ScoreEntry(
    val score: Int = 0,
    val name: String? = null
)
