package com.cleversolutions.ads.bidding

import org.json.JSONObject

/**
 * A failed bid or notice; code uses the load error codes (2 no connection, 3 no fill,
 * 6 configuration, 0 other).
 */
class BiddingError(val code: Int, val message: String?, val response: JSONObject?)
