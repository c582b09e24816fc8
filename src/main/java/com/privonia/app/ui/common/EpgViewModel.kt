package com.privonia.app.ui.common

import dagger.hilt.android.lifecycle.HiltViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.privonia.data.repository.EpgRepository
import com.privonia.data.repository.PlutoEpgRepository
import com.privonia.domain.model.EpgProgram
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * EPG compartido: al crearse refresca la guía y la de Pluto, y expone por canal los
 *  programas. [version] cambia cuando llega data nueva.
 */
@HiltViewModel
class EpgViewModel @Inject constructor(
    private val repo: EpgRepository,
    private val plutoEpg: PlutoEpgRepository,   // su guía también se refresca al arrancar
) : ViewModel() {
    val version: StateFlow<Int> = repo.version

    init {
        // The Pluto refresh starts only after repo.refresh() returns. If that call throws, the
        // Pluto guide is not refreshed. Both stop when the ViewModel is cleared.
        viewModelScope.launch { repo.refresh(); plutoEpg.refresh() }
    }

    /** Programas de un canal, buscado por nombre. */
    fun programs(channelName: String): List<EpgProgram> = repo.programsFor(channelName)

    /** Si hay guía para este canal. */
    fun hasGuide(channelName: String): Boolean = repo.hasGuide(channelName)
}
