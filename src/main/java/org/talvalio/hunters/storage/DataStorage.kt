/*
 * Process-wide mutable holder for paths, user data, counters and credentials, shared by every
 * caller. Reading a lateinit field before it is assigned throws
 * UninitializedPropertyAccessException.
 */
package org.talvalio.hunters.storage

import org.talvalio.hunters.api.request.response.user.UserInfo

object DataStorage {
    var indexVersion: Int = 0
    lateinit var basePath: String
    lateinit var relativeLibPath: String
    lateinit var relativeLocalizationPath: String
    lateinit var userInfo: UserInfo
    var money: Int = 0
    var level: Int = 0
    var food: Int = 0
    var experience: Int = 0
    var availableVideoAmount: Int = 0
    lateinit var token: String
    lateinit var userId: String
}
