/*
 * Dispatches a control button press by index. In RadioActivity it posts a scroll event, plays the
 * current channel, opens a fragment or sends an action intent to that app's RadioService. In any
 * other activity, only indexes 1 to 5 become actions for the radioapp's service, and the other
 * indexes do nothing.
 */
package radio.clicks

import android.content.Context
import android.content.Intent
import android.view.View
import events.ScrollToStationEvent
import com.garrorel.animeradio.RadioActivity
import com.garrorel.animeradio.data.RadioList
import com.garrorel.animeradio.service.RadioService
import com.garrorel.radioapp.service.RadioService as RadioappService
import com.garrorel.animeradio.ui.fragments.ControlsFragment
import com.garrorel.animeradio.ui.fragments.DockModeFragment
import com.garrorel.animeradio.ui.fragments.EQSettingsFragment
import org.greenrobot.eventbus.EventBus

/**
 * The controls' buttons: 0 the texts (scroll the list to the station), 1 play, 2 stop, 3 random,
 * 4 next, 5 previous, 6 equalizer, 7 dock mode.
 */
class ControlClickListener(val fragment: ControlsFragment, val index: Int) : View.OnClickListener {

    override fun onClick(v: View) {
        // the radioapp's main view shows these controls too: there they drive the radioapp's service
        val activity = fragment.requireActivity() as? RadioActivity ?: return sendToRadioapp(fragment.requireActivity())
        // Indexes outside 0 to 7 fall through with no effect.
        when (index) {
            0 -> EventBus.getDefault().post(ScrollToStationEvent())
            // Play goes through the activity rather than an intent, using the channel the shared
            // RadioList holds as current.
            1 -> activity.playChannel(RadioList.getInstance().currentChannel)
            2 -> send(activity, RadioService.stopPlaybackAction)
            3 -> send(activity, RadioService.randomStreamAction)
            4 -> send(activity, RadioService.nextStreamAction)
            5 -> send(activity, RadioService.prevStreamAction)
            // Both fragments go on the back stack, so Back returns to the previous screen.
            6 -> activity.showFragment(EQSettingsFragment.newInstance(), true)
            7 -> activity.showFragment(DockModeFragment.newInstance(true), true)
        }
    }

    private fun sendToRadioapp(context: Context) {
        // Index 0, 6, 7 and any unknown index return here, so the texts, equalizer and dock
        // buttons do nothing outside RadioActivity.
        val action = when (index) {
            1 -> RadioappService.ACTION_PLAY
            2 -> RadioappService.stopPlaybackAction
            3 -> RadioappService.ACTION_RANDOM
            4 -> RadioappService.ACTION_NEXT
            5 -> RadioappService.ACTION_PREV
            else -> return
        }
        context.startService(Intent(context, RadioappService::class.java).setAction(action))
    }

    private fun send(activity: RadioActivity, action: String) {
        activity.startService(Intent(activity, RadioService::class.java).setAction(action))
    }
}
