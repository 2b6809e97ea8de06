/*
 * Holds an indexer reply: version numbers and three path strings, each staying null until
 * assigned.
 */
package org.talvalio.hunters.api.request.response

class GetIndexerResponse : IResponse {
    var version: Int? = null
    var basePath: String? = null
    var libPath: String? = null
    var localizationPath: String? = null
    var currentStoreVersion: Int? = null
    var minStableVersion: Int? = null
}
