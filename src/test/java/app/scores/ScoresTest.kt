package app.scores

import android.os.Looper.getMainLooper
import android.view.ViewGroup
import androidx.compose.foundation.interaction.FocusInteraction.Focus
import androidx.compose.foundation.interaction.FocusInteraction.Unfocus
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions.OnClick
import androidx.compose.ui.semantics.SemanticsActions.RequestFocus
import androidx.compose.ui.semantics.SemanticsActions.SetText
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties.Text
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import app.interaction.InteractionCollector
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class ScoresTest {
    private lateinit var app: ActivityController<MainActivity>
    private val scores get() = ViewModelProvider(app.get())[ScoresViewModel::class.java]
    private val stored get() = RuntimeEnvironment.getApplication().getSharedPreferences("scores", 0)

    // The host keeps one factory a process, holding the first test's application: each test is a new process.
    @Before
    fun newProcess() = AndroidViewModelFactory::class.java.getDeclaredField("_instance").run {
        isAccessible = true
        set(null, null)
    }

    // Compose's main dispatcher outlives a test: its last work runs before the next test's host starts.
    @After
    fun idle() = shadowOf(getMainLooper()).idle()

    private fun start() {
        app = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private fun nodes(): List<SemanticsNode> {
        shadowOf(getMainLooper()).idle()
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }
        val content = app.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        return all((content.getChildAt(0) as RootForTest).semanticsOwner.unmergedRootSemanticsNode)
    }

    private fun labelled(label: String) = nodes().filter { it.config.getOrElse(Text) { listOf() }.firstOrNull()?.text == label }

    private fun click(label: String, entry: Int = 0) = labelled(label)[entry].config[OnClick].action!!()

    // Field 0 is the starting score, field n the name of entry n; each text is one key more.
    private fun field(index: Int) = nodes().filter { SetText in it.config }[index].config

    private fun type(index: Int, vararg texts: String) = texts.forEach { field(index)[SetText].action!!(AnnotatedString(it)) }

    // Saves run off the main thread: waits for them, then restarts the app.
    private fun restartAfterSaving(key: String, expected: Any) {
        shadowOf(getMainLooper()).idle()
        repeat(100) { if (stored.all[key] != expected) Thread.sleep(20) }
        assertEquals(expected, stored.all[key])
        app.pause().stop().destroy()
        start()
    }

    @Test
    fun opensWithStoredEntriesOrTwoDefaults() {
        val ann = """[{"name":"Ann"},{"score":3}]"""
        for (json in listOf(null, "null", "[{", ann)) {
            stored.edit().putString("scores", json).commit()
            start()
            assertEquals(if (json == ann) listOf(ScoreEntry(name = "Ann"), ScoreEntry(3)) else List(2) { ScoreEntry() }, scores.getScores())
            assertEquals(1, labelled("Player 2").size)
        }
    }

    @Test
    fun addsRenamesRaisesLowersResetsAndRemovesEntries() {
        start()
        type(2, "B", "Bo")
        repeat(2) { click("+", 1) }
        click("-")
        click("Add")
        assertEquals(listOf(ScoreEntry(-1), ScoreEntry(2, "Bo"), ScoreEntry()), scores.getScores())
        click("Reset", 1)
        repeat(3) { click("Remove") }
        assertEquals(listOf(ScoreEntry()), scores.getScores())
    }

    @Test
    fun startingScoreIsKeptAndUsedByAddAndReset() {
        start()
        type(0, "7", "")
        click("+")
        click("Reset")
        click("Add")
        assertEquals(listOf(7, 0, 7), scores.getScores().map { it.score })
        restartAfterSaving("starting_score", 7)
        assertEquals(7, scores.startingScoreValue)
    }

    @Test
    fun placeholderShowsWhileNameFieldIsNotFocused() {
        start()
        field(2)[RequestFocus].action!!()
        assertEquals(listOf(1, 0), listOf("Player 1", "Player 2").map { labelled(it).size })
    }

    @Test
    fun focusStaysUntilEveryRecordedFocusEnds() = runBlocking {
        val focused = mutableStateOf(false)
        val collector = InteractionCollector(mutableListOf(), focused)
        val (first, second) = List(2) { Focus() }
        // The fourth, an Unfocus of a Focus never recorded, changes nothing.
        val seen = listOf(first, second, Unfocus(first), Unfocus(Focus()), Unfocus(second)).map { collector.emit(it); focused.value }
        assertEquals(listOf(true, true, true, true, false), seen)
    }

    @Test
    fun quickChangesSurviveARestartInOrder() {
        start()
        type(1, "A", "An", "Ann")
        type(0, "1", "12", "123")
        repeat(5) { scores.incrementScore(1) }
        restartAfterSaving("scores", """[{"name":"Ann"},{"score":5}]""")
        assertEquals(listOf(ScoreEntry(name = "Ann"), ScoreEntry(5)), scores.getScores())
        assertEquals(123, scores.startingScoreValue)
    }
}
