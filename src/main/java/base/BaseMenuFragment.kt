package base

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import androidx.fragment.app.Fragment
import com.garrorel.animeradio.RadioActivity
import radio.widget.WidgetUpdater

/** A screen with its own toolbar menu, shown in the main activity's container. */
abstract class BaseMenuFragment : BaseFragment() {

    /** The arguments a screen starts with when it is given none. */
    protected open val defaultArgs: Bundle
        get() = Bundle()

    protected abstract fun getMenuResId(): Int

    /** Wires the menu's search item once the menu is inflated. */
    protected open fun setupSearchMenu(menu: Menu) {}

    val mainActivity: RadioActivity
        get() = requireActivity() as RadioActivity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments == null) arguments = defaultArgs
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(getMenuResId(), menu)
        setupSearchMenu(menu)
    }

    /** The toolbar shows the current station and this screen's menu. */
    override fun initToolbar() {
        mainActivity.updateTitle()
        mainActivity.invalidateOptionsMenu()
    }

    /** Asks the playback service for its current status, so the screen shows it at once. */
    protected fun initServices() {
        WidgetUpdater.update(requireContext())
    }

    fun openFragment(fragment: Fragment, addToBackStack: Boolean) {
        mainActivity.showFragment(fragment, addToBackStack)
    }
}
