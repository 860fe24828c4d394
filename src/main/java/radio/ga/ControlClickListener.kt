package radio.ga

import android.content.Intent
import android.view.View
import ca.ScrollToStationEvent
import com.garrorel.animeradio.RadioActivity
import com.garrorel.animeradio.data.RadioList
import com.garrorel.animeradio.service.RadioService
import com.garrorel.animeradio.ui.fragments.ControlsFragment
import com.garrorel.animeradio.ui.fragments.EQSettingsFragment
import org.greenrobot.eventbus.EventBus

/**
 * The controls' buttons: 0 the texts (scroll the list to the station), 1 play, 2 stop, 3 random,
 * 4 next, 5 previous, 6 equalizer, 7 dock mode.
 */
class ControlClickListener(val fragment: ControlsFragment, val index: Int) : View.OnClickListener {

    override fun onClick(v: View) {
        val activity = fragment.requireActivity() as RadioActivity
        when (index) {
            0 -> EventBus.getDefault().post(ScrollToStationEvent())
            1 -> activity.playChannel(RadioList.getInstance().currentChannel)
            2 -> send(activity, RadioService.stopPlaybackAction)
            3 -> send(activity, RadioService.randomStreamAction)
            4 -> send(activity, RadioService.nextStreamAction)
            5 -> send(activity, RadioService.prevStreamAction)
            6 -> activity.showFragment(EQSettingsFragment.newInstance(), true)
        }
    }

    private fun send(activity: RadioActivity, action: String) {
        activity.startService(Intent(activity, RadioService::class.java).setAction(action))
    }
}
