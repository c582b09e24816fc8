package com.privonia.app.ui.common

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.privonia.app.R
import com.privonia.app.cast.CastDevice
import com.privonia.app.cast.DlnaCast
import com.privonia.domain.i18n.AppLanguage

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Descubre las TVs de la red (DLNA) y transmite el título elegido a una de ellas.
 */
@HiltViewModel
class CastViewModel @Inject constructor(
    private val cast: DlnaCast,
) : ViewModel() {

    private val _devices = MutableStateFlow<List<CastDevice>>(emptyList())
    val devices: StateFlow<List<CastDevice>> = _devices.asStateFlow()

    private val _scanning = MutableStateFlow(false)
    val scanning: StateFlow<Boolean> = _scanning.asStateFlow()

    /** Mensaje transitorio (resultado del escaneo o de "enviar a…"). */
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    /** xuper: TV a la que se le está transmitiendo ahora (null = nada). */
    val castingTo = cast.castingTo

    fun scan() {
        // Scan requests are ignored while a discovery is in progress.
        if (_scanning.value) return
        _message.value = null
        viewModelScope.launch {
            _scanning.value = true
            _devices.value = cast.discover()
            _scanning.value = false
            // Only an empty result produces a message. Otherwise message stays null, as it was
            // cleared before the scan.
            if (_devices.value.isEmpty()) _message.value = AppLanguage.str(R.string.cast_no_tv_found)
        }
    }

    /** Transmite [title] a la TV [device]; el error (o null) se publica en [message]
     *  y [onDone] se llama solo si la transmisión arrancó. */
    fun castTo(device: CastDevice, title: String, onDone: () -> Unit) {
        // This shows right away and stays visible until start returns.
        _message.value = AppLanguage.str(R.string.cast_sending_to_fmt, device.name)
        viewModelScope.launch {
            val err = cast.start(device, title)
            // On success err is null, which also clears the "sending to" text set above.
            _message.value = err
            if (err == null) onDone()
        }
    }

    fun stopCasting() {
        cast.end()
    }
}
