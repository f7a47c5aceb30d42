package com.cleversolutions.ads.mediation

/**
 * A required id or setting of a network is missing.
 */
class NotFoundIDException(field: String) : Exception("Not found $field")
