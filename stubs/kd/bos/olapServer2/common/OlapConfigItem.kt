// Stand-in for the engine library: typed configuration items, set from text (web.xml) and shown as JSON.
package kd.bos.olapServer2.common

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import java.util.ResourceBundle

abstract class OlapConfigItem(@get:JsonIgnore val group: OlapConfigItem? = null, val editable: Boolean = true) {
    abstract val name: String

    /** The bundle holding the description under "ConfigItem_<name>"; the group's by default. */
    @get:JsonIgnore
    open val res: ResourceBundle? get() = group?.res

    val description: String
        get() = res?.takeIf { it.containsKey("ConfigItem_$name") }?.getString("ConfigItem_$name") ?: name

    /** The text last given to [update]; null means the default applies. */
    @get:JsonProperty("userDefinedValue")
    var lastValue: String? = null
        private set

    val visible: Boolean get() = name.isNotEmpty()

    /** Only editable items are reloaded when web.xml changes. */
    val refreshEnabled: Boolean get() = editable

    /** Applies [newValue]; null or blank goes back to the default. */
    fun update(newValue: String?) {
        updateCore(newValue)
        lastValue = newValue
    }

    protected abstract fun updateCore(newValue: String?)

    open class OlapConfigIntTypeItem(
        override val name: String,
        val defaultValue: Int,
        private val min: () -> Int,
        private val max: Int,
        group: OlapConfigItem?,
        editable: Boolean = true
    ) : OlapConfigItem(group, editable) {
        constructor(name: String, defaultValue: Int, min: Int = Int.MIN_VALUE, max: Int = Int.MAX_VALUE,
                    group: OlapConfigItem? = null, editable: Boolean = true) : this(name, defaultValue, { min }, max, group, editable)

        var value: Int = defaultValue

        override fun updateCore(newValue: String?) {
            value = if (newValue.isNullOrBlank()) defaultValue else newValue.trim().toInt().also {
                val low = min()
                require(it in low..max) { "$name must be between $low and $max: $it" }
            }
        }
    }

    class OlapConfigLongTypeItem(
        override val name: String,
        val defaultValue: Long,
        private val min: Long,
        private val max: Long,
        group: OlapConfigItem? = null,
        editable: Boolean = true
    ) : OlapConfigItem(group, editable) {
        var value: Long = defaultValue

        override fun updateCore(newValue: String?) {
            value = if (newValue.isNullOrBlank()) defaultValue else newValue.trim().toLong().also {
                require(it in min..max) { "$name must be between $min and $max: $it" }
            }
        }
    }

    class OlapConfigStringTypeItem(
        override val name: String,
        val defaultValue: String = "",
        group: OlapConfigItem? = null,
        editable: Boolean = true,
        private val valueProvider: (() -> String?)? = null
    ) : OlapConfigItem(group, editable) {
        private var assigned: String? = null

        /** The assigned value, else the provider's, else the default. */
        var value: String
            get() = assigned ?: valueProvider?.invoke() ?: defaultValue
            set(v) {
                assigned = v
            }

        override fun updateCore(newValue: String?) {
            assigned = if (newValue.isNullOrBlank()) null else newValue
        }
    }

    class OlapConfigBoolTypeItem(
        override val name: String,
        val defaultValue: Boolean,
        group: OlapConfigItem? = null,
        editable: Boolean = true
    ) : OlapConfigItem(group, editable) {
        var value: Boolean = defaultValue

        override fun updateCore(newValue: String?) {
            value = when (newValue?.trim()?.lowercase()) {
                null, "" -> defaultValue
                "true" -> true
                "false" -> false
                else -> throw IllegalArgumentException("$name must be true or false: $newValue")
            }
        }
    }
}
