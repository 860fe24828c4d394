package radio.base

import android.content.pm.PackageManager
import android.view.Menu
import android.view.MenuItem
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.garrorel.animeradio.R
import java.util.concurrent.CopyOnWriteArrayList
import radio.menu.MenuProvider

/**
 * The radioapp's activity base: the program's BaseActivity with the nav host's controller, a
 * permission check and the menu host (menu providers) that activity 1.2 lacks.
 */
abstract class NavHostActivity(layoutId: Int) : BaseActivity(layoutId) {

    private val menuProviders = CopyOnWriteArrayList<MenuProvider>()

    /** The controller of the nav host. */
    fun getNavController(): NavController =
        NavHostFragment.findNavController(supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!)

    /** The permission is granted. */
    fun hasPermission(permission: String) =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    fun addMenuProvider(provider: MenuProvider) {
        if (menuProviders.addIfAbsent(provider)) invalidateOptionsMenu()
    }

    fun removeMenuProvider(provider: MenuProvider) {
        if (menuProviders.remove(provider)) invalidateOptionsMenu()
    }

    /** The provider's items are in the menu while the owner is at least in that state. */
    fun addMenuProvider(provider: MenuProvider, owner: LifecycleOwner, state: Lifecycle.State) {
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.upTo(state)) addMenuProvider(provider)
            else if (event == Lifecycle.Event.downFrom(state) || event == Lifecycle.Event.ON_DESTROY) removeMenuProvider(provider)
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuProviders.forEach { it.onCreateMenu(menu, menuInflater) }
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)
        menuProviders.forEach { it.onPrepareMenu(menu) }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem) =
        menuProviders.any { it.onMenuItemSelected(item) } || super.onOptionsItemSelected(item)
}
