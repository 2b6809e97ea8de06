package org.talvalio.hunters.settings.lib.library

class OilGamePoint {
    var id: Int = 0
    var score: Int = 0
}
