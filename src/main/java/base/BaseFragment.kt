package base

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import butterknife.ButterKnife
import butterknife.Unbinder
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * The app's fragment base: inflates getLayoutResId(), binds the ButterKnife fields, hands the
 * saved state to restoreState/saveState, and registers the fragment's @Subscribe methods on the
 * event bus while it is started.
 */
abstract class BaseFragment : Fragment() {

    private var unbinder: Unbinder? = null

    protected open fun getLayoutResId(): Int = 0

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

    /** The fragment's activity. */
    fun x(): FragmentActivity = requireActivity()

    /** The fragment's context. */
    fun z(): Context = requireContext()

    /** The fragment is added to its activity. */
    fun o0(): Boolean = isAdded
}
