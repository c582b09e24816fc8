package com.privonia.app.ui.common

/**
 * In-memory holder for the id of the channel shown in the inline preview pane.
 */
object InlinePreview {
    /**
     * Volatile so a write on one thread is seen by readers on others; null means no channel.
     */
    @Volatile var channelId: String? = null
}
