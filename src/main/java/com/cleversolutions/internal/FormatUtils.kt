package com.cleversolutions.internal

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

internal object FormatUtils {
    /**
     * English symbols keep a '.' separator whatever the device locale: 1.23456 gives "1.2346".
     */
    fun formatDouble(value: Double): String =
        DecimalFormat("0.####", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(value)
}
