package com.cleversolutions.ads.bidding

/**
 * Loss notice of an auction: code 102 lost to another bid, 103 lost to the waterfall; price is
 * the clearing price and network the winner.
 */
class AuctionNotice(val code: Int, val price: Double, val network: String)
