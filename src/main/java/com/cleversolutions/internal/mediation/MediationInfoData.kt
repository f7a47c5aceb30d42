/*
 * Holds one network entry from the mediation config: network name, optional label, level and a
 * JSON settings string. value parses the settings on each call and converts the field to the type
 * of demoValue, which sets only the type and is never returned. It throws NotFoundIDException when
 * the field is missing or unusable. The overload with a default, and the getString, getInt and
 * getLong wrappers, turn that failure into a fallback. Two entries are equal when their net and
 * label match.
 */
package com.cleversolutions.internal.mediation

import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.MediationSettings
import com.cleversolutions.ads.mediation.NotFoundIDException
import com.google.gson.annotations.SerializedName
import org.json.JSONObject

/**
 * Gson fills the fields by their serialized names. It builds the instance through the no-argument
 * constructor that the defaults give, so a key missing from the JSON keeps its default.
 */
internal class MediationInfoData(
    net: String = "",
    label: String = "",
    settings: String = "",
    lvl: Int = 0
) : MediationInfo {

    @SerializedName("net") private var net = net

    @SerializedName("label") private var label = label

    @SerializedName("settings") private var settings = settings

    @SerializedName("lvl") private var lvl = lvl

    override fun getNet(): String = net
    override fun getLabel(): String = label

    /**
     * For net "AdMob" and label "2" this gives "AdMob_2", and for an empty label just "AdMob".
     */
    override fun getIdentifier(): String = if (label.isEmpty()) net else "${net}_$label"

    override fun isDemo(): Boolean = false
    override fun setLoadingModeDefault(mode: Int) {}

    override fun getLvl(): Int = lvl
    override fun getSettings(): String = settings

    /**
     * Malformed settings make the JSONObject constructor throw JSONException rather than
     * NotFoundIDException. Numeric results must be positive: {"t":"15"} read with an Int demoValue
     * gives 15, but {"t":0} or {"t":-3} throws. Any demoValue type other than String, Int, Long,
     * Float or Double always throws.
     */
    override fun <R : Any> value(field: String, demoValue: R): R {
        var result: Any? = JSONObject(settings).opt(field)
        if (result != null) {
            @Suppress("UNCHECKED_CAST")
            when (demoValue) {
                is String -> {
                    // A number reads as its text. An empty string or a JSON null counts as missing.
                    result = if (result == JSONObject.NULL) null else result.toString().ifEmpty { null }
                }

                is Int -> {
                    // A Double 7.9 truncates to 7, and text such as "abc" gives null, so the field
                    // counts as missing.
                    result = when (result) {
                        is Int -> result
                        is Number -> result.toInt()
                        else -> result.toString().toIntOrNull()
                    }.takeIf { (it ?: 0) > 0 }
                }

                is Long -> {
                    result = when (result) {
                        is Long -> result
                        is Number -> result.toLong()
                        else -> result.toString().toLongOrNull()
                    }.takeIf { (it ?: 0L) > 0L }
                }

                is Float -> {
                    result = when (result) {
                        is Float -> result
                        is Number -> result.toFloat()
                        else -> result.toString().toFloatOrNull()
                    }.takeIf { (it ?: .0f) > .0f }
                }

                is Double -> {
                    result = when (result) {
                        is Double -> result
                        is Number -> result.toDouble()
                        else -> result.toString().toDoubleOrNull()
                    }.takeIf { (it ?: .0) > .0 }
                }

                else -> result = null
            }
            @Suppress("USELESS_CAST")
            if (result != null) return  result as R
        }
        throw NotFoundIDException(field)
    }

    /**
     * Catches every failure from value, including malformed JSON, and returns defaultValue
     * instead.
     */
    override fun <R : Any> value(field: String, demoValue: R, defaultValue: R): R {
        return runCatching { value(field, demoValue) }.getOrDefault(defaultValue)
    }

    //<editor-fold desc="Overrides">
    override fun equals(other: Any?): Boolean {
        // Settings and lvl are ignored, so two entries for the same net and label compare equal
        // even with different settings.
        return other is MediationInfoData && net == other.net && label == other.label
    }

    override fun toString(): String {
        return if (settings.isEmpty()) "$identifier with no data"
        else "$identifier with $settings"
    }

    override fun getString(id: String, defaultValue: String, minValue: String?): String {
        // With a null minValue a missing field throws. Otherwise minValue is the value returned on
        // failure, and defaultValue only selects the type.
        return if (minValue == null) value(id, defaultValue)
        else value(id, defaultValue, minValue)
    }

    override fun getInt(id: String, defaultValue: Int, minValue: Int?): Int {
        return if (minValue == null) value(id, defaultValue)
        else value(id, defaultValue, minValue)
    }

    override fun getLong(id: String, defaultValue: Long, minValue: Long?): Long {
        return if (minValue == null) value(id, defaultValue)
        else value(id, defaultValue, minValue)
    }

    //</editor-fold>

    override fun readSettings(): MediationSettings = MediationSettings(settings)
}
