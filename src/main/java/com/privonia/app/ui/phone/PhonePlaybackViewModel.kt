/*
 * Hilt-provided view model that exposes the player engine's video aspect flow as-is and passes
 * pause and resume calls straight to that engine.
 */
package com.privonia.app.ui.phone

import dagger.hilt.android.lifecycle.HiltViewModel
import androidx.lifecycle.ViewModel
import com.privonia.domain.port.PlayerEngine
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow

@HiltViewModel
class PhonePlaybackViewModel @Inject constructor(private val player: PlayerEngine) : ViewModel()
{
	val videoAspect: StateFlow<Float?> = this.player.videoAspect

	fun pause()
	{
		this.player.pause()
	}

	fun resume()
	{
		this.player.resume()
	}
}
