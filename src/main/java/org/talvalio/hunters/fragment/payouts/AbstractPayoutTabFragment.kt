/*
 * Common base for the payout tab fragments; it adds nothing to Fragment.
 */
package org.talvalio.hunters.fragment.payouts

import android.support.v4.app.Fragment

abstract class AbstractPayoutTabFragment : Fragment() {
}
