/*
 * Turns an interaction source into Compose state reporting focus, using an InteractionCollector
 * inside a LaunchedEffect keyed on that source.
 */
package app.interaction

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

@Composable
fun collectIsFocusedAsState(interactionSource: InteractionSource): State<Boolean> {
    // Remembered, so the same state object survives recompositions.
    val isFocusedState = remember { mutableStateOf(false) }
    LaunchedEffect(interactionSource) {
        // A fresh list on each launch, so focuses recorded from an earlier source are dropped.
        val list = mutableListOf<Interaction>()
        interactionSource.interactions.collect(InteractionCollector(list, isFocusedState))
    }
    return isFocusedState
}
