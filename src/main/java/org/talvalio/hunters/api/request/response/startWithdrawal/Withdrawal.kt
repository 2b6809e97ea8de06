/*
 * Declares an empty response type with no fields or behavior.
 */
package org.talvalio.hunters.api.request.response.startWithdrawal

class Withdrawal
