package radio.ua

import com.garrorel.radioapp.ui.main_view.MainActivity
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/** The main view's work while it lives (kind 2): the toolbar shows the playing station. */
class d(private val activity: MainActivity, completion: Continuation<*>?, val kind: Int) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        (activity.viewModel.value as h).stationName.collect { activity.setToolbarTitle(it, activity.isPro()) }
    }
}
