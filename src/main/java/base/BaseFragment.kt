package base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import butterknife.ButterKnife
import butterknife.Unbinder
import com.garrorel.animeradio.R
import com.garrorel.animeradio.RadioActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * The app's fragment base: inflates getLayoutResId(), binds the ButterKnife fields, hands the
 * saved state to restoreState/saveState, and registers the fragment's @Subscribe methods on the
 * event bus while it is started.
 */
abstract class BaseFragment(private val layoutId: Int = 0) : Fragment() {

    private var unbinder: Unbinder? = null

    protected open fun getLayoutResId(): Int = layoutId

    protected open fun onCreateView(inflater: LayoutInflater, container: ViewGroup?): View =
        inflater.inflate(getLayoutResId(), container, false)

    final override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = onCreateView(inflater, container)
        unbinder = ButterKnife.bind(this, view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onFragmentReady(savedInstanceState)
        if (savedInstanceState != null) restoreState(savedInstanceState)
    }

    protected open fun onFragmentReady(savedInstanceState: Bundle?) {}

    protected open fun onViewDestroyed() {}

    override fun onDestroyView() {
        onViewDestroyed()
        unbinder?.unbind()
        unbinder = null
        super.onDestroyView()
    }

    protected open fun saveState(outState: Bundle) {}

    protected open fun restoreState(savedInstanceState: Bundle) {}

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (view != null) saveState(outState)
    }

    override fun onStart() {
        super.onStart()
        if (javaClass.methods.any { it.isAnnotationPresent(Subscribe::class.java) } && !EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    /** The main activity this screen is shown in. */
    fun getBaseActivity(): RadioActivity = requireActivity() as RadioActivity

    fun setTitle(titleId: Int) = requireActivity().setTitle(titleId)

    /** The toolbar shows this screen's menu. */
    protected open fun initToolbar() = requireActivity().invalidateOptionsMenu()

    /** While this screen's view lives, the toolbar shows an up arrow that goes back. */
    protected fun initBackButton() {
        val actionBar = (requireActivity() as AppCompatActivity).supportActionBar ?: return
        actionBar.setDisplayHomeAsUpEnabled(true)
        requireActivity().findViewById<Toolbar>(R.id.toolbar)?.setNavigationOnClickListener { if (isAdded) goBack() }
        onViewGone { actionBar.setDisplayHomeAsUpEnabled(false) }
    }

    fun showFragment(fragment: Fragment, addToBackStack: Boolean) = getBaseActivity().showFragment(fragment, addToBackStack)

    /** The activity's container shows a screen of this type. */
    fun isFragmentShown(type: Class<*>) = type.isInstance(parentFragmentManager.findFragmentById(R.id.container))

    fun goBack() = parentFragmentManager.popBackStack()

    /** While this screen's view lives, the toolbar and the controls are hidden. */
    protected fun enterFullscreen() {
        val bars = listOfNotNull(requireActivity().findViewById<View>(R.id.toolbar), requireActivity().findViewById(R.id.controls))
        bars.forEach { it.visibility = View.GONE }
        onViewGone { bars.forEach { it.visibility = View.VISIBLE } }
    }

    /** While this screen's view lives, the status and navigation bars are hidden. */
    protected fun hideSystemUi() {
        val decor = requireActivity().window.decorView
        val flags = decor.systemUiVisibility
        decor.systemUiVisibility = flags or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        onViewGone { decor.systemUiVisibility = flags }
    }

    private fun onViewGone(undo: () -> Unit) = viewLifecycleOwner.lifecycle.addObserver(
        LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_DESTROY) undo() })
}
