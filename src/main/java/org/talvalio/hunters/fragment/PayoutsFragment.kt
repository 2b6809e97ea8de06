/*
 * Builds a two-tab payout screen in which localized tabs drive a ViewPager. The pager gets its
 * pages from PagerAdapter: the start-payout page at position 0 and the payout history page at
 * position 1, in the same order as the tabs. Listeners keep the two in step both ways. Swiping
 * updates the selected tab, and selecting a tab moves the pager. The adapter uses the activity's
 * support fragment manager, which is why onDestroyView detaches it.
 */
package org.talvalio.hunters.fragment

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import java.util.HashMap
import org.talvalio.hunters.App
import org.talvalio.hunters.Constants
import org.talvalio.hunters.R
import org.talvalio.hunters.fragment.payouts.AbstractPayoutTabFragment
import org.talvalio.hunters.fragment.payouts.PayoutHistoryFragment
import org.talvalio.hunters.fragment.payouts.StartPayoutFragment

class PayoutsFragment : BasicFragment() {

    private var adapter: PagerAdapter? = null
    private var viewPager: ViewPager? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val inflatedView = inflater.inflate(R.layout.fragment_payouts, container, false)

        val tabLayout = inflatedView.findViewById<TabLayout>(R.id.tab_layout)

        tabLayout.addTab(tabLayout.newTab().setText(App.t(Constants.LOCALE_KEY.TAB_WITHDRAWAL_PAYOUTS)))
        tabLayout.addTab(tabLayout.newTab().setText(App.t(Constants.LOCALE_KEY.TAB_WITHDRAWAL_HISTORY)))

        // Fill gravity spreads the two tabs across the full width.
        tabLayout.tabGravity = TabLayout.GRAVITY_FILL

        viewPager = inflatedView.findViewById(R.id.pager)

        // The host must be an AppCompatActivity, or this cast throws.
        val activity = activity as AppCompatActivity
        val fm = activity.supportFragmentManager
        adapter = PagerAdapter(fm)
        viewPager!!.adapter = adapter
        // Lets swipes on the pager update the selected tab.
        viewPager!!.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                Log.d("tabLayout", tab.position.toString())
                // Completes the sync in the other direction: picking a tab shows the page at the
                // same index.
                viewPager!!.currentItem = tab.position
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }
        })
        return inflatedView
    }

    /**
     * Without an adapter the pager destroys its pages, so they leave the activity's fragment
     * manager with this view.
     */
    override fun onDestroyView() {
        viewPager?.adapter = null
        super.onDestroyView()
    }

    /**
     * Each instance creates new page fragments in init, so every onCreateView gets fresh tab
     * pages.
     */
    private inner class PagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

        private val tabs = HashMap<Int, AbstractPayoutTabFragment>()

        init {
            initTabs()
        }

        private fun initTabs() {
            tabs[0] = StartPayoutFragment()
            tabs[1] = PayoutHistoryFragment()
        }

        /**
         * The pager asks only for positions below getCount, so keys 0 and 1 cover every lookup.
         */
        override fun getItem(position: Int): AbstractPayoutTabFragment? {
            return tabs[position]
        }

        override fun getCount(): Int {
            // Returns the map size, 2, matching the two tabs added in onCreateView.
            return tabs.size
        }
    }

    companion object {

    }
}
