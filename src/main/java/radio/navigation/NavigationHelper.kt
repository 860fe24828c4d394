package radio.navigation

import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.NavGraph

object NavigationHelper {

    /** Follows the action when the current screen has it; a second tap while already moving on does nothing. */
    @JvmStatic
    fun navigate(controller: NavController, actionId: Int) {
        if (controller.currentDestination?.getAction(actionId) != null) controller.navigate(actionId)
    }

    /** The screen the graph starts at, inside nested graphs too (navigation 2.4's NavGraph.findStartDestination). */
    @JvmStatic
    fun findStartDestination(graph: NavGraph): NavDestination {
        var destination: NavDestination = graph
        while (destination is NavGraph) destination = destination.findNode(destination.startDestination)!!
        return destination
    }
}
