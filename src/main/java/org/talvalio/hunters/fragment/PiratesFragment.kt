/*
 * Shows two tabs, hire and gold processing, above a ViewPager that pages between the matching tab
 * fragments. The adapter creates both page fragments once and returns them by position, so tab
 * position, pager index and map key all have to agree. Selecting or reselecting a tab moves the
 * pager and calls activate() on that page. Swipes reach the same path through the pager's tab
 * listener. The pager and adapter are built in onCreateView and read later by the tab listener,
 * and onDestroyView detaches the adapter.
 */
package org.talvalio.hunters.fragment

import android.os.Bundle
import android.os.Parcelable
import android.support.design.widget.TabLayout
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import org.talvalio.hunters.App
import org.talvalio.hunters.Constants.LOCALE_KEY
import org.talvalio.hunters.R
import org.talvalio.hunters.fragment.pirates.AbstractPiratesTabFragment
import org.talvalio.hunters.fragment.pirates.GoldProcessingFragment
import org.talvalio.hunters.fragment.pirates.HireFragment
import java.util.HashMap

class PiratesFragment : BasicFragment() {

	/**
	 * Assigned in onCreateView before any listener is attached, which is why the listeners below
	 * can assert both fields non-null.
	 */
	private var viewPager: ViewPager? = null
	private var adapter: PagerAdapter? = null

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val inflatedView = inflater.inflate(R.layout.fragment_pirates, container, false)

		val tabLayout = inflatedView.findViewById<TabLayout>(R.id.tab_layout)
		// Tab order must follow the adapter keys: position 0 is hire and 1 is gold processing,
		// because tab.position is used directly as the pager index.
		tabLayout.addTab(tabLayout.newTab().setText(App.t(LOCALE_KEY.TAB_PIRATES_HIRE)))
		tabLayout.addTab(tabLayout.newTab().setText(App.t(LOCALE_KEY.TAB_PIRATES_GOLD_PROCESSING)))
		tabLayout.tabGravity = TabLayout.GRAVITY_FILL

		viewPager = inflatedView.findViewById(R.id.pager) as ViewPager
		// The pages are registered with the activity's fragment manager, not a child manager of
		// this fragment; the cast throws if the host is not an AppCompatActivity.
		val fragmentManager = (activity as AppCompatActivity).supportFragmentManager
		adapter = PagerAdapter(fragmentManager)
		viewPager!!.adapter = adapter

		// Swiping selects the matching tab through this listener, which then runs onTabSelected
		// below, so a swipe also activates the new page.
		viewPager!!.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))

		tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {

			override fun onTabSelected(tab: TabLayout.Tab) {
				Log.d("tabLayout", tab.position.toString())
				viewPager!!.currentItem = tab.position
				// instantiateItem gives the page that the pager holds, also one restored from saved
				// state, so activate() reaches the fragment that is shown.
				val fragment = adapter!!.instantiateItem(viewPager!!, tab.position) as AbstractPiratesTabFragment?
				fragment!!.activate()
			}

			override fun onTabUnselected(tab: TabLayout.Tab) {}

			// Tapping the tab that is already selected leaves the pager where it is but activates
			// its page again.
			override fun onTabReselected(tab: TabLayout.Tab) {
				val fragment = adapter!!.instantiateItem(viewPager!!, tab.position) as AbstractPiratesTabFragment?
				fragment!!.activate()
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

	private inner class PagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

		/**
		 * Keys are page positions, so getCount is the map size, which is 2 here.
		 */
		private val tabs = HashMap<Int, AbstractPiratesTabFragment>()

		init {
			initTabs()
		}

		private fun initTabs() {
			// One instance per page for the lifetime of this adapter, so each onCreateView builds
			// fresh pages; getItem returns null for any position other than 0 or 1.
			tabs.put(0, HireFragment())
			tabs.put(1, GoldProcessingFragment())
			Log.d("pirates", "initTabs")
		}

		override fun getItem(position: Int): AbstractPiratesTabFragment? {
			return tabs[position]
		}

		override fun instantiateItem(container: ViewGroup, position: Int): Any {
			return super.instantiateItem(container, position)
		}

		override fun setPrimaryItem(container: ViewGroup?, position: Int, item: Any) {
			super.setPrimaryItem(container, position, item)
			Log.d("pageAdapter", "setPrimaryItem " + position)
		}

		override fun finishUpdate(container: ViewGroup?) {
			super.finishUpdate(container)
		}

		override fun restoreState(state: Parcelable?, loader: ClassLoader?) {
			super.restoreState(state, loader)
		}

		override fun getCount(): Int {
			return tabs.size
		}
	}

	companion object {

	}
}
