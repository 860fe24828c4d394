/*
 * Makes the stations screen's two pager pages, favourites at 0 and all stations at 1, each a
 * StationsPageFragment told its page by a favorites argument. Each page collects uiState from the
 * parent fragment's StationsViewModel and gives its list to a StationRowsAdapter. That adapter
 * shows the station names and starts RadioService with ACTION_PLAY on a tap. On resume a page asks
 * the model to rebuild its state.
 */
package radio.stations

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.garrorel.animeradio.data.RadioChannel
import com.garrorel.radioapp.service.RadioService
import kotlinx.coroutines.launch

/** The stations screen's pages: 0 the favourites, 1 all stations. */
class StationsPagerAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {

    override fun getItemCount() = 2

    /**
     * The position travels as a Bundle argument, which the framework keeps when it recreates the
     * page.
     */
    override fun createFragment(position: Int): Fragment =
        StationsPageFragment().apply { arguments = Bundle().apply { putBoolean("favorites", position == 0) } }
}

/** A page of stations, as the stations screen's model lists them; a tap plays the station. */
class StationsPageFragment : Fragment() {

    /**
     * Held by the fragment, so a recreated view gets the same adapter and its last list.
     */
    val adapter = StationRowsAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(inflater.context).apply {
            layoutManager = LinearLayoutManager(inflater.context)
            adapter = this@StationsPageFragment.adapter
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Scoped to the parent fragment, so both pages share one model with the stations screen.
        val model = ViewModelProvider(requireParentFragment()).get(StationsViewModel::class.java)
        val favorites = requireArguments().getBoolean("favorites")
        // Runs in the view's lifecycle scope, so collecting stops when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            model.uiState.collect { adapter.submit(if (favorites) it.favorites else it.stations) }
        }
    }

    override fun onResume() {
        super.onResume()
        // a station may have been added or marked elsewhere
        ViewModelProvider(requireParentFragment()).get(StationsViewModel::class.java).refresh()
    }
}

class StationRowsAdapter : RecyclerView.Adapter<StationRowsAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(android.R.id.text1)
    }

    var stations: List<RadioChannel> = emptyList()
        private set

    fun submit(list: List<RadioChannel>) {
        stations = list
        // Every submit redraws all rows.
        notifyDataSetChanged()
    }

    override fun getItemCount() = stations.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val station = stations[position]
        holder.name.text = station.name
        holder.itemView.setOnClickListener {
            val context = it.context
            // The id goes as a Long under the stationsId extra.
            context.startService(Intent(context, RadioService::class.java).setAction(RadioService.ACTION_PLAY)
                .putExtra("stationsId", station.id.toLong()))
        }
    }
}
