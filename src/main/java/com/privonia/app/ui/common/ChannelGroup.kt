package com.privonia.app.ui.common

import com.privonia.domain.model.Channel

/** A named group of channels. */
data class ChannelGroup(val id: Long, val name: String, val channels: List<Channel>)
