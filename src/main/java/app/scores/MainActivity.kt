/*
 * Shows score entries from a ScoresViewModel and sends every edit back to it. MainActivity gets
 * the view model and passes it to ScoresScreen. ScoresScreen reads getScores() and
 * startingScoreValue while composing, and its text fields and clickable labels call the model's
 * edit methods. Each row's position is the index its callbacks pass.
 */
package app.scores

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.interaction.collectIsFocusedAsState
import kotlinx.coroutines.launch

/** The app's start: the scores screen of its [ScoresViewModel]. */
class MainActivity : ComponentActivity() {
    /**
     * Resolved lazily from the activity's ViewModelStore, and internal so the tests in this module
     * can read it.
     */
    internal val viewModel: ScoresViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { ScoresScreen(viewModel) }
    }
}

@Composable
fun ScoresScreen(viewModel: ScoresViewModel) {
    val scope = rememberCoroutineScope()
    // Remembered once, so the field can hold text that is not a number while the score keeps the
    // last whole number: typing 1, 12, 123, 1234 and then clearing the field leaves the starting
    // score at 1234.
    val startingText = remember { mutableStateOf(viewModel.startingScoreValue.toString()) }
    Column(Modifier.verticalScroll(rememberScrollState())) {
        Row {
            BasicText("Starting score: ")
            BasicTextField(startingText.value, { text ->
                startingText.value = text
                // Only a whole number changes the starting score.
                text.toIntOrNull()?.let { scope.launch { viewModel.setStartingScore(it) } }
            })
        }
        // Each row's list position is the index its callbacks pass, and it also numbers the
        // placeholder, so the first row shows Player 1.
        viewModel.getScores().forEachIndexed { index, entry ->
            Row {
                NameField(entry.name, "Player ${index + 1}") { viewModel.renameEntry(index, it) }
                BasicText(entry.score.toString())
                Button("-") { viewModel.decrementScore(index) }
                Button("+") { viewModel.incrementScore(index) }
                Button("Reset") { viewModel.resetScore(index) }
                Button("Remove") { viewModel.removeScore(index) }
            }
        }
        // A new entry starts from the starting score as it is at the moment of the click.
        Button("Add") { viewModel.addScore(viewModel.startingScoreValue) }
    }
}

/** Shows [placeholder] while [name] is empty and unfocused. */
@Composable
private fun NameField(name: String?, placeholder: String, onValueChange: (String) -> Unit) {
    val source = remember { MutableInteractionSource() }
    val focused = collectIsFocusedAsState(source).value
    BasicTextField(name ?: "", onValueChange, interactionSource = source, decorationBox = { field ->
        Box {
            // The placeholder is drawn before field() inside the Box, so the text field sits on
            // top of it.
            if (!focused && name.isNullOrEmpty()) BasicText(placeholder)
            field()
        }
    })
}

/**
 * clickable comes before padding, so the padded area also takes clicks.
 */
@Composable
private fun Button(label: String, onClick: () -> Unit) =
    BasicText(label, Modifier.clickable(onClick = onClick).padding(8.dp))
