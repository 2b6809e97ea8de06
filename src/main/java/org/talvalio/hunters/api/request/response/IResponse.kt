package org.talvalio.hunters.api.request.response

/**
 * Marker
 */
interface IResponse
