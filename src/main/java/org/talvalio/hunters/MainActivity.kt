/*
 * Runs the main screen: a navigation drawer, a toolbar showing the user's money, food and level,
 * and a content area that holds one fragment at a time. onCreate sets up the drawer, translates
 * the menu titles and registers listeners on the shared User object, so the counters follow its
 * changes and its events appear as snackbars. It also installs a default API error handler that
 * shows a dialog. Launch then shows either a forced update dialog or the offers screen. Drawer
 * picks go through openFragment, which maps menu ids to fragments, and initFragment, which swaps
 * them into the content area.
 */
package org.talvalio.hunters

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.design.widget.Snackbar
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView

import com.google.android.gms.ads.MobileAds
import com.yandex.metrica.YandexMetrica

import org.talvalio.hunters.Constants.LOCALE_KEY
import org.talvalio.hunters.api.ApiProvider
import org.talvalio.hunters.api.BasicApi
import org.talvalio.hunters.api.request.response.state.Event
import org.talvalio.hunters.data.User
import org.talvalio.hunters.fragment.BasicFragment
import org.talvalio.hunters.fragment.FaqFragment
import org.talvalio.hunters.fragment.GameFragment
import org.talvalio.hunters.fragment.HistoryFragment
import org.talvalio.hunters.fragment.NotEnoughPayoutFragment
import org.talvalio.hunters.fragment.OffersFragment
import org.talvalio.hunters.fragment.PayoutsFragment
import org.talvalio.hunters.fragment.PiratesFragment
import org.talvalio.hunters.fragment.ReferralsFragment
import org.talvalio.hunters.fragment.SettingsFragment
import org.talvalio.hunters.settings.Settings

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    /**
     * Counter views in the toolbar. They are assigned in onCreate after the User change listener
     * is registered, so that listener must not fire before those assignments run.
     */
    internal lateinit var userMoney: TextView
    internal lateinit var userFood: TextView
    internal lateinit var userLevel: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val toolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)

        // Sends an analytics event with an empty JSON payload each time the activity is created,
        // including after recreation.
        YandexMetrica.reportEvent("StartMainActivity", "{}")

        // Settings is set up with the application context rather than the activity, so it does not
        // hold a reference to this screen.
        Settings.initInstance(applicationContext)

        val actionBar = supportActionBar
        actionBar!!.setDisplayShowTitleEnabled(false)

        val drawer = findViewById(R.id.drawer_layout) as DrawerLayout
        val toggle = ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        // The toggle listens to drawer open and close so the toolbar icon tracks the drawer;
        // syncState sets the icon to match the drawer's current state.
        drawer.setDrawerListener(toggle)
        toggle.syncState()

        val navigationView = findViewById(R.id.nav_view) as NavigationView
        navigationView.setNavigationItemSelectedListener(this)

        // Menu titles come from App.t rather than from the menu resource, so every item must be
        // translated here.
        initMenuLocales(navigationView)
        val user = User.getInstance(this)
        // Each callback gets the old value and reads the new one from user, then copies it into
        // the matching counter; treasure changes are only logged.
        user.setChangeListener(object : User.ChangeListener {
            override fun onMoneyChanged(previousValue: Int) {
                Log.d("uListener", "Changed from $previousValue to " + user.money)
                userMoney.text = user.money.toString()
            }

            override fun onFoodChanged(previousValue: Int) {
                Log.d("uListener", "Changed `food` from $previousValue to " + user.food)
                userFood.text = user.food.toString()
            }

            override fun onTreasuresChanged(previousValue: Int) {
                Log.d("uListener", "Changed `treasures` from $previousValue to " + user.treasures)
            }

            override fun onLevelChanged(previousValue: Int) {
                Log.d("uListener", "Changed `level` from $previousValue to " + user.level)
                userLevel.text = user.level.toString()
            }

            override fun onExperienceChanged(previousValue: Int) {

            }
        })

        userMoney = findViewById(R.id.userMoney) as TextView
        userFood = findViewById(R.id.userFood) as TextView
        userLevel = findViewById(R.id.userLevel) as TextView

        // Fills the counters once with the current values, since the listener only reacts to later
        // changes.
        userMoney.setText(user.money.toString())
        userLevel.setText(user.level.toString())
        userFood.setText(user.food.toString())

        user.setEventsListener(object : User.EventsListener {
            override fun onNewEvents(events: List<Event>) {
                // All new events are joined into one snackbar, one message per line, anchored on
                // the money counter.
                Snackbar.make(userMoney, events.joinToString("\n") { it.message }, Snackbar.LENGTH_LONG).show()
            }
        })
        // Sets the handler for API calls that do not supply their own: any error event opens the
        // generic failure dialog over this activity.
        ApiProvider.instance(this).setDefaultErrorHandler(object : BasicApi.ErrorHandler {
            override fun errorEvent() {
                App.somethingWrongDialog(this@MainActivity)
            }
        })

        // Tapping the level shows current experience and the experience needed for the next level,
        // for example 40 and 100 filled into the localized template. Nothing is shown when no view
        // has focus, because the snackbar needs a view to anchor to.
        userLevel.setOnClickListener {
            val viewFocus = currentFocus
            if (viewFocus != null) {
                val experience = user.experience.toString()
                val nextLevelExp = user.nextLevelExperience.toString()
                val msg = App.t(LOCALE_KEY.SNACKBAR_EXPERIENCE_MSG, experience, nextLevelExp)
                Snackbar.make(viewFocus, msg, Snackbar.LENGTH_LONG).setAction("Action", null).show()
            }
        }
        // A required update blocks normal start: the offers screen opens only after the user skips
        // in the dialog.
        if (App.isUpdateRequired) {
            updateVersion()
        } else {
            openFragment(R.id.nav_offers)
        }

        MobileAds.initialize(this, Constants.AD_INTEGRATION.GOOGLE.APPLICATION_TOKEN)
    }

    override fun onBackPressed() {
        val drawer = findViewById(R.id.drawer_layout) as DrawerLayout
        // An open drawer takes the back press; only with the drawer closed does back reach the
        // default handling.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Returns true without inflating anything, so the options menu has no items.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // The settings action is consumed without doing anything; other items go to the default
        // handling.
        return if (id == R.id.action_settings) {
            true
        } else super.onOptionsItemSelected(item)

    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        openFragment(item.itemId)
        val drawer = findViewById(R.id.drawer_layout) as DrawerLayout
        // The drawer closes after every selection, and returning true marks the item as selected.
        drawer.closeDrawer(GravityCompat.START)
        return true
    }

    private fun initMenuLocales(navigationView: NavigationView) {
        val menu = navigationView.menu

        menu.findItem(R.id.nav_faq).setTitle(App.t(LOCALE_KEY.MENU_FAQ))
        menu.findItem(R.id.nav_offers).setTitle(App.t(LOCALE_KEY.MENU_OFFERS))
        menu.findItem(R.id.nav_gifts).setTitle(App.t(LOCALE_KEY.MENU_PAYOUTS))
        menu.findItem(R.id.nav_history).setTitle(App.t(LOCALE_KEY.MENU_HISTORY))
        menu.findItem(R.id.nav_hunters).setTitle(App.t(LOCALE_KEY.MENU_PIRATES))
        menu.findItem(R.id.nav_fight).setTitle(App.t(LOCALE_KEY.MENU_BATTLE))
        menu.findItem(R.id.nav_settings).setTitle(App.t(LOCALE_KEY.MENU_SETTINGS))
        menu.findItem(R.id.nav_referrals).setTitle(App.t(LOCALE_KEY.MENU_SHARE))
    }

    private fun openFragment(id: Int) {

        // Example: 999 treasures lead to the not-enough screen and 1000 lead to the payouts
        // screen. The !! throws if User has no instance at this point.
        val enoughTreasures = User.getInstance()?.treasures!! >= 1000
        // Ids with no screen give null, so nothing is replaced and no state update runs.
        val fragment: BasicFragment? = when (id) {
            R.id.nav_offers -> OffersFragment()
            R.id.nav_hunters -> PiratesFragment()
            R.id.nav_fight -> GameFragment()
            R.id.nav_gifts -> if (enoughTreasures) PayoutsFragment() else NotEnoughPayoutFragment()
            R.id.nav_history -> HistoryFragment()
            R.id.nav_faq -> FaqFragment()
            R.id.nav_referrals -> ReferralsFragment()
            R.id.nav_settings -> SettingsFragment()
            else -> null
        }
        if (fragment != null) {
            initFragment(fragment)
            // The state update runs only after a new screen was placed.
            App.updateState.update()
        }
    }


    private fun initFragment(fragment: BasicFragment) {
        // This is the activity's fragmentManager property, not the support library manager.
        val fragmentManager = fragmentManager
        // The replace is not added to the back stack, so back leaves the activity rather than
        // returning to the previous screen.
        fragmentManager.beginTransaction().replace(R.id.content_main, fragment).commit()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        YandexMetrica.reportEvent("onRestoreInstanceState", "{}")
    }


    override fun onResume() {
        super.onResume()
        // Paired with activityPaused in onPause, so App is told each time this screen comes to the
        // front or leaves it.
        App.activityResumed()
        // Also refreshes state on every resume, not only when the screen changes.
        App.updateState.update()
    }

    override fun onPause() {
        super.onPause()
        App.activityPaused()
    }

    fun updateVersion() {
        // The dialog uses the action bar's themed context, so the !! throws if no support action
        // bar is set.
        val context = supportActionBar!!.themedContext

        val builder: AlertDialog.Builder
        // The material alert theme is used only from Lollipop on; older versions use the default
        // dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert)
        } else {
            builder = AlertDialog.Builder(context)
        }

        // The dialog cannot be cancelled, so the user has to choose upgrade or skip.
        builder.setTitle(App.t(LOCALE_KEY.UPDATE_ALERT_TITLE)).setMessage(App.t(LOCALE_KEY.UPDATE_ALERT_DESCRIPTION)).setCancelable(false)

                .setPositiveButton(App.t(LOCALE_KEY.UPDATE_BTN_UPGRADE)) { dialog, which ->

                    val appPackageName = context.packageName
                    // Tries the store app's market link first. If no app can open it, the same
                    // package page opens as a web link. Upgrading opens no fragment in this
                    // activity.
                    try {
                        this@MainActivity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
                    } catch (anfe: ActivityNotFoundException) {
                        this@MainActivity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
                    }
                }.setNegativeButton(App.t(LOCALE_KEY.UPDATE_BTN_SKIP)) { dialog, which -> openFragment(R.id.nav_offers) }.setIcon(android.R.drawable.ic_dialog_alert).show()

    }

}
