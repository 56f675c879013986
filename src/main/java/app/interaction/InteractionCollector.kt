/*
 * Tracks whether a component is focused by collecting its interaction stream: each Focus is
 * remembered in the shared list until its own Unfocus arrives, and the focused state is recomputed
 * after every emission.
 */
package app.interaction

import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class InteractionCollector(
    private val list: MutableList<Interaction>,
    private val isFocusedState: MutableState<Boolean>
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        // Keep only focus interactions that have not been ended by a matching unfocus
        if (value is FocusInteraction.Focus) {
            list.add(value)
        } else if (value is FocusInteraction.Unfocus) {
            list.remove(value.focus)
        }
        // Overlapping focuses keep this true until every one is unfocused; an Unfocus whose Focus
        // was never recorded leaves the list unchanged.
        isFocusedState.value = list.isNotEmpty()
    }
}
