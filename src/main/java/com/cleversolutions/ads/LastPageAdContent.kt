package com.cleversolutions.ads

/**
 * The app's own ad, shown when no network fills. destinationURL must not be empty.
 */
class LastPageAdContent(
    val headline: String,
    val adText: String,
    val destinationURL: String,
    val imageURL: String = "",
    val iconURL: String = ""
)
