/*
 * Base for pirates tab pages; its activate hook does nothing unless a subclass overrides it.
 */
package org.talvalio.hunters.fragment.pirates

import android.support.v4.app.Fragment

abstract class AbstractPiratesTabFragment : Fragment() {

    open fun activate() {
    }
}
