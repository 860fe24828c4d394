package radio.binding

import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlin.reflect.KProperty

/** A fragment's view binding: made from its view on first use, dropped when that view is destroyed. */
class ViewBindingDelegate<T : Any>(private val factory: (View) -> T) {

    private var binding: T? = null

    fun getValue(fragment: Fragment, property: KProperty<*>): T {
        binding?.let { return it }
        val made = factory(fragment.requireView())
        val lifecycle = fragment.viewLifecycleOwner.lifecycle
        // while the view is being destroyed the binding serves, but is not kept
        if (lifecycle.currentState == Lifecycle.State.DESTROYED) return made
        binding = made
        lifecycle.addObserver(LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_DESTROY) binding = null })
        return made
    }
}
