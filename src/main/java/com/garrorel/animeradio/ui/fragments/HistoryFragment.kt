/*
 * Shows the history list of the shared RadioList in a SongsView built in code, with no layout
 * file.
 */
package com.garrorel.animeradio.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.garrorel.animeradio.adapters.HistoryAdapter
import com.garrorel.animeradio.data.RadioList
import com.garrorel.animeradio.views.SongsView

/** The songs played, favourites first. */
class HistoryFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = SongsView(requireContext())
        // The history is fetched from RadioList each time a view is created, so a recreated view
        // asks for it again.
        view.lvItems.adapter = HistoryAdapter(requireContext(), RadioList.getInstance().history)
        return view
    }

    companion object {
        @JvmStatic
        fun newInstance() = HistoryFragment()
    }
}
