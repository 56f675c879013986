/*
 * Holds an editable score list and a starting score in Compose state, loads both from private
 * shared preferences when created, and saves after every change. Each mutation updates memory at
 * once, then launches a coroutine in the view model scope that encodes the whole list to JSON on a
 * single-thread IO lane. The list is never left empty.
 */
package app.scores

import android.app.Application
import android.content.Context
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.toMutableStateList
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class ScoresViewModel(application: Application): AndroidViewModel(application) {

    private val preferences = application.getSharedPreferences("scores", Context.MODE_PRIVATE)

    /**
     * Malformed stored text is caught and replaced by two blank entries; a stored JSON null
     * decodes to null and takes the fallback below.
     */
    private val scores = run {
        val scoreStr = preferences.getString("scores", null)
        val loadedScores = if (scoreStr != null) {
            try {
                Json.decodeFromString<List<ScoreEntry>?>(scoreStr)
            } catch (e: Exception) {
                listOf(ScoreEntry(), ScoreEntry())
            }
        } else {
            null
        }
        // Fall back to two empty entries when nothing usable was stored
        loadedScores ?: listOf(ScoreEntry(), ScoreEntry())
    }.toMutableStateList()
    /**
     * Returns the state list itself, so composables reading it recompose on every change.
     */
    fun getScores(): List<ScoreEntry> = scores

    /**
     * Runs at most one preference write at a time, so two saves never interleave.
     */
    private val saveLane = Dispatchers.IO.limitedParallelism(1)

    /**
     * Read once at construction; 0 when never saved.
     */
    private val startingScore = mutableIntStateOf(preferences.getInt("starting_score", 0))
    val startingScoreValue: Int get() = startingScore.intValue

    suspend fun setStartingScore(score: Int) {
        startingScore.intValue = score
        // Memory updates first so the UI reacts at once; the write queues off the main thread.
        withContext(saveLane) {
            preferences.edit { putInt("starting_score", score) }
        }
    }

    private suspend fun persistScores() {
        withContext(saveLane) {
            // Copied when the lane runs, so the contents at that moment are written, not those at
            // launch.
            val scoreStr = Json.encodeToString(scores.toList())
            preferences.edit { putString("scores", scoreStr) }
        }
    }

    /**
     * The argument becomes the new entry's score; the stored starting score is not read here.
     */
    fun addScore(startingScore: Int) {
        scores.add(ScoreEntry(startingScore))
        // Each change queues its own save, writing the whole list.
        viewModelScope.launch {
            persistScores()
        }
    }

    fun renameEntry(index: Int, name: String) {
        // Indexes at or past the end are ignored and nothing is saved.
        if (index < scores.size) {
            val entry = scores[index]
            scores[index] = entry.copy(name = name)
            viewModelScope.launch {
                persistScores()
            }
        }
    }

    fun incrementScore(index: Int) {
        if (index < scores.size) {
            val entry = scores[index]
            scores[index] = entry.copy(score = entry.score + 1)
            viewModelScope.launch {
                persistScores()
            }
        }
    }

    fun decrementScore(index: Int) {
        if (index < scores.size) {
            val entry = scores[index]
            // Nothing stops scores going negative: 0 becomes -1.
            scores[index] = entry.copy(score = entry.score - 1)
            viewModelScope.launch {
                persistScores()
            }
        }
    }

    fun resetScore(index: Int) {
        if (index < scores.size) {
            val entry = scores[index]
            // With a starting score of 10, an entry at 7 becomes 10.
            scores[index] = entry.copy(score = startingScoreValue)
            viewModelScope.launch {
                persistScores()
            }
        }
    }

    fun removeScore(index: Int) {
        if (index < scores.size) {
            scores.removeAt(index)
            // Removing the last row leaves one blank entry with score 0.
            if (scores.isEmpty()) {
                scores.add(ScoreEntry())
            }
            viewModelScope.launch {
                persistScores()
            }
        }
    }
}
