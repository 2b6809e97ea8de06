/*
 * Two independent mutable flags, both false until a caller sets them.
 */
package org.talvalio.hunters.utils

class UpdateState {
	var isUpdateRequired = false
	var isForceUpdateRequired = false
}
