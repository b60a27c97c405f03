/*
 * Forwards a CTA exit signal to onCtaExit. The view, interaction and data are bound at
 * construction so the no-argument caller needs no context.
 */
package com.telverio.androidsdk.internal.ui.interaction.runtime

import com.telverio.androidsdk.internal.data.model.CtaInteraction
import com.telverio.androidsdk.internal.data.model.CtaInteractionData
import com.telverio.androidsdk.internal.ui.interaction.cta.CtaView

internal class CtaExitListener(
    private val renderer: InteractionRenderer,
    private val view: CtaView,
    private val interaction: CtaInteraction,
    private val data: CtaInteractionData
) : () -> Unit {
    /**
     * There is no guard, so every invocation is passed on.
     */
    override fun invoke() {
        renderer.host.callbacks.onCtaExit(view, interaction, data)
    }
}
