/*
 * Builds the referral screen from the stored user id: it forms an invite link, fills the localized
 * description and sets up a share button. The button sends the message as plain text through the
 * system chooser. onActivityResult only logs the request code.
 */
package org.talvalio.hunters.fragment

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.talvalio.hunters.App
import org.talvalio.hunters.Constants.LOCALE_KEY
import org.talvalio.hunters.R
import org.talvalio.hunters.storage.Config
import org.talvalio.hunters.storage.Storage

class ReferralsFragment : BasicFragment() {

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val inflatedView = inflater.inflate(R.layout.fragment_referrals, container, false)

		val userId: String? = getUserId()
		val urlInvite = "http://invite.example/b/" + userId
		val shareDescription = inflatedView.findViewById<TextView>(R.id.labelShareDescription)
		// The six literal values are passed to the localized template in this order as its
		// placeholders.
		shareDescription.text = App.t(LOCALE_KEY.SHARE_DESCRIPTION, "300", "20", "200", "10", "100", "5")
		// The message is built once per view, so every click shares the same text.
		val message = App.t(LOCALE_KEY.SHARE_POST_MESSAGE, urlInvite)
		val btn = inflatedView.findViewById<Button>(R.id.shareButton)
		btn.setOnClickListener(object : View.OnClickListener {
			override fun onClick(it: View?) {
				// An ACTION_SEND plain-text intent wrapped in a chooser, which asks the user to
				// pick a target app on each click under a localized title.
				val sendIntent = Intent()
				sendIntent.setAction(Intent.ACTION_SEND)
				sendIntent.putExtra(Intent.EXTRA_TEXT, message)
				sendIntent.setType("text/plain")
				startActivity(Intent.createChooser(sendIntent, App.t(LOCALE_KEY.POPUP_SHARE_DESCRIPTION)))
			}
		})
		btn.text = App.t(LOCALE_KEY.BTN_SHARE)

		return inflatedView
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent) {
		super.onActivityResult(requestCode, resultCode, data)
		// Only logs; the result code and data are not used.
		Log.d("googlePlay", "offers -> result: " + requestCode)
	}

	private fun getUserId(): String? {
		// Needs an attached activity, because the !! throws otherwise; it is called only from
		// onCreateView.
		return Storage.load(activity!!, Config.USER_ID) as String?
	}

	companion object {

		private var LOG_TAG = "rflsFgt"
	}
}
