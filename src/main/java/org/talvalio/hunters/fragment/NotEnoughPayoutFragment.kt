/*
 * Shows a localized caption saying there are not enough treasures, along with the user's current
 * treasure count and two navigation buttons. All labels and button texts come from App.t with
 * fixed locale keys. The count is read once from the User singleton when the view is created, so
 * it does not update while the view is shown. Each button swaps the content_main container of the
 * host activity to either the game screen or the offers screen.
 */
package org.talvalio.hunters.fragment

import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.talvalio.hunters.App
import org.talvalio.hunters.Constants
import org.talvalio.hunters.R
import org.talvalio.hunters.data.User

class NotEnoughPayoutFragment : BasicFragment() {
    private var viewPager: ViewPager? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v: View = inflater.inflate(R.layout.fragment_payouts_not_enough, container, false)
        val notEnoughCaption: TextView = v.findViewById(R.id.notEnoughCaption)
        notEnoughCaption.text = App.t(Constants.LOCALE_KEY.LBL_NOT_ENOUGH_TREASURES)

        val labelPayoutCurrentTreasures: TextView = v.findViewById(R.id.labelPayoutCurrentTreasures)
        val valuePayoutCurrentTreasures: TextView = v.findViewById(R.id.valuePayoutCurrentTreasures)

        val labelPayoutTreasuresMinimum: TextView = v.findViewById(R.id.labelPayoutTreasuresMinimum)
        val valuePayoutTreasuresMinimum: TextView = v.findViewById(R.id.valuePayoutTreasuresMinimum)

        labelPayoutCurrentTreasures.text = App.t(Constants.LOCALE_KEY.LBL_PAYOUT_CURRENT_TREASURES)
        labelPayoutTreasuresMinimum.text = App.t(Constants.LOCALE_KEY.LBL_PAYOUT_MINIMUM_TREASURES)

        val btnPayoutToOffers: Button = v.findViewById(R.id.btnPayoutToOffers)
        val btnPayoutToBattle: Button = v.findViewById(R.id.btnPayoutToBattle)

        btnPayoutToOffers.text = App.t(Constants.LOCALE_KEY.BTN_PAYOUT_TO_OFFERS)
        btnPayoutToBattle.text = App.t(Constants.LOCALE_KEY.BTN_PAYOUT_TO_BATTLE)

        btnPayoutToBattle.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View?) {
                val fragment = GameFragment()
                // Uses the host activity's platform fragment manager. replace removes whatever
                // fragment sits in content_main, this one included, and commit schedules the
                // change rather than running it at once.
                val fragmentManager = activity.getFragmentManager()
                fragmentManager.beginTransaction().replace(R.id.content_main, fragment).commit()
            }
        })

        btnPayoutToOffers.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View?) {

                // Same swap as the battle button, but to the offers screen.
                val fragment = OffersFragment()
                val fragmentManager = activity.getFragmentManager()
                fragmentManager.beginTransaction().replace(R.id.content_main, fragment).commit()
            }
        })

        val user: User? = User.getInstance()
        // With no user the safe call yields null, and toString shows the text "null".
        valuePayoutCurrentTreasures.text = user?.treasures.toString()
        return v
    }

    companion object {
    }
}
