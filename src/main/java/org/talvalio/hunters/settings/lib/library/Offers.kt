/*
 * Holds the integer adcel value from the library's offers section.
 */
package org.talvalio.hunters.settings.lib.library

class Offers {
    var adcel: Int = 0
}
