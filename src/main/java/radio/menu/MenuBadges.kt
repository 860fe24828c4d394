package radio.menu

import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.garrorel.animeradio.MyApp
import com.garrorel.animeradio.R

object MenuBadges {

    /** The toolbar item shows its icon with the text over its corner (none: no badge); a tap calls onClick. */
    @JvmStatic
    fun setBadge(item: MenuItem, iconId: Int, text: String?, onClick: (MenuItem) -> Boolean) {
        item.setIcon(iconId)
        val view = item.actionView
            ?: LayoutInflater.from(MyApp.context).inflate(R.layout.menu_item_badge, null).also { item.actionView = it }
        view.findViewById<ImageView>(R.id.badge_icon).setImageDrawable(item.icon)
        view.findViewById<TextView>(R.id.badge_text).apply {
            this.text = text
            visibility = if (text == null) View.GONE else View.VISIBLE
        }
        view.contentDescription = item.title
        view.setOnClickListener { onClick(item) }
    }
}
