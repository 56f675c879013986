/*
 * Robolectric tests that drive the scores screen through its Compose semantics tree and check both
 * the view model and the JSON stored under the scores key. Every lookup goes through nodes(),
 * which first idles the main looper so that clicks and typing act on the latest composition.
 */
package app.scores

import android.os.Looper.getMainLooper
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties.Text
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScoresTest {
    private var app = Robolectric.buildActivity(MainActivity::class.java)
    /**
     * A getter, so it always follows the activity made by the last start().
     */
    private val scores get() = app.get().viewModel
    private val stored get() = RuntimeEnvironment.getApplication().getSharedPreferences("scores", 0)

    // The host's factory and Compose's queue outlive a test.
    @Before
    fun newProcess() = AndroidViewModelFactory::class.java.getDeclaredField("_instance").run {
        isAccessible = true
        set(null, null)
    }

    @After
    fun idle() = shadowOf(getMainLooper()).idle()

    private fun start() {
        app = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * Child 0 of the content view is the ComposeView, and its child 0 is the root that implements
     * RootForTest. Passing false lists the unmerged tree, so each label is its own node.
     */
    private fun nodes() = idle().let {
        val content = app.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        (content.getChildAt(0) as RootForTest).semanticsOwner.getAllSemanticsNodes(false)
    }

    private fun labelled(label: String) = nodes().filter { Text in it.config && it.config[Text][0].text == label }

    /**
     * entry picks the match in tree order, which is the row, so click("+", 1) presses the second
     * row's button.
     */
    private fun click(label: String, entry: Int = 0) = labelled(label)[entry].config[SemanticsActions.OnClick].action!!()

    // Field 0 is the starting score, field n the name of entry n; keys come with no wait between.
    private fun field(index: Int) = nodes().filter { SemanticsActions.SetText in it.config }[index].config

    /**
     * Each string is the field's whole new value, so "1" followed by "12" acts like typing.
     */
    private fun type(index: Int, vararg keys: String) =
        field(index)[SemanticsActions.SetText].action!!.let { set -> keys.forEach { set(AnnotatedString(it)) } }

    @Test
    fun opensWithStoredEntriesOrTwoDefaults() {
        val ann = """[{"name":"Ann"},{"score":3}]"""
        // null removes the key, and "null" and "[{" are not usable lists; each of these three must
        // give two default entries.
        for (json in listOf(null, "null", "[{", ann)) {
            stored.edit().putString("scores", json).commit()
            start()
            val expected = if (json == ann) listOf(ScoreEntry(name = "Ann"), ScoreEntry(3)) else List(2) { ScoreEntry() }
            assertEquals(expected, scores.getScores())
        }
    }

    @Test
    fun editsEntries() {
        start()
        type(2, "Bo")
        click("+", 1)
        click("-")
        click("Add")
        assertEquals(listOf(ScoreEntry(-1), ScoreEntry(1, "Bo"), ScoreEntry()), scores.getScores())
        // Each click re-reads the tree and removes the first row. The test expects that removing
        // every entry leaves one default entry.
        repeat(3) { click("Remove") }
        assertEquals(listOf(ScoreEntry()), scores.getScores())
    }

    @Test
    fun quickChangesSurviveARestart() {
        start()
        type(0, "1", "12", "123", "1234", "")
        type(1, "A", "An", "Ann")
        repeat(5) { scores.incrementScore(1) }
        click("+")
        click("Reset")
        click("Add")
        val saved = """[{"score":1234,"name":"Ann"},{"score":5},{"score":1234}]"""
        // Polls for up to 100 × 20 ms until the JSON matches. The loop itself never fails; the
        // asserts after the restart do.
        repeat(100) { if (stored.getString("scores", null) != saved) Thread.sleep(20) }
        app.pause().stop().destroy()
        start()
        assertEquals(listOf(ScoreEntry(1234, "Ann"), ScoreEntry(5), ScoreEntry(1234)), scores.getScores())
        assertEquals(1234, scores.startingScoreValue)
    }

    @Test
    fun placeholderShowsWhileUnfocused() {
        start()
        // Focus ends on field 2, so only Player 1's placeholder stays visible.
        field(1)[SemanticsActions.RequestFocus].action!!()
        field(2)[SemanticsActions.RequestFocus].action!!()
        assertEquals(listOf(1, 0), listOf("Player 1", "Player 2").map { labelled(it).size })
    }
}
