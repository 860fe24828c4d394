package com.garrorel.radioapp.ui.main_view

import kotlinx.coroutines.CoroutineScope

/** The main view's work while it lives: the toolbar shows the playing station. */
class ToolbarTitleUpdater(private val activity: MainActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        (activity.viewModel.value as MainViewModel).stationName.collect { activity.setToolbarTitle(it, activity.isPro()) }
    }
}
