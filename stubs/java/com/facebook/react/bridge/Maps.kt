// Stand-in for React Native's bridge (see README): maps and arrays backed by plain collections, as
// React Native's own JavaOnlyMap and JavaOnlyArray are.
package com.facebook.react.bridge

interface ReadableMap {
    fun hasKey(name: String): Boolean
    fun getString(name: String): String?
    fun getInt(name: String): Int
    fun getBoolean(name: String): Boolean
    fun getArray(name: String): ReadableArray?
    fun toHashMap(): HashMap<String, Any?>
}

interface WritableMap : ReadableMap {
    fun putString(key: String, value: String?)
    fun putDouble(key: String, value: Double)
    fun putInt(key: String, value: Int)
    fun putBoolean(key: String, value: Boolean)
}

interface ReadableArray {
    fun size(): Int
    fun getString(index: Int): String?
    fun toArrayList(): ArrayList<Any?>
}

interface WritableArray : ReadableArray {
    fun pushMap(map: ReadableMap?)
}

class JavaOnlyMap : WritableMap {
    private val values = LinkedHashMap<String, Any?>()

    override fun hasKey(name: String) = values.containsKey(name)
    override fun getString(name: String) = values[name] as String?
    override fun getInt(name: String) = (values[name] as Number).toInt()
    override fun getBoolean(name: String) = values[name] as Boolean
    override fun getArray(name: String) = values[name] as ReadableArray?
    override fun toHashMap(): HashMap<String, Any?> = HashMap(values.mapValues { (_, value) ->
        when (value) { is ReadableMap -> value.toHashMap(); is ReadableArray -> value.toArrayList(); else -> value }
    })
    override fun putString(key: String, value: String?) { values[key] = value }
    override fun putDouble(key: String, value: Double) { values[key] = value }
    override fun putInt(key: String, value: Int) { values[key] = value }
    override fun putBoolean(key: String, value: Boolean) { values[key] = value }
    override fun toString() = values.toString()

    companion object {
        /** Nested maps and lists become JavaOnlyMap and JavaOnlyArray, as React Native does. */
        @JvmStatic
        fun from(map: Map<String, Any?>): JavaOnlyMap = JavaOnlyMap().also { result ->
            map.forEach { (key, value) -> result.values[key] = wrap(value) }
        }

        @Suppress("UNCHECKED_CAST")
        internal fun wrap(value: Any?): Any? = when (value) {
            is Map<*, *> -> from(value as Map<String, Any?>)
            is List<*> -> JavaOnlyArray.from(value)
            else -> value
        }
    }
}

class JavaOnlyArray : WritableArray {
    private val values = ArrayList<Any?>()

    override fun size() = values.size
    override fun getString(index: Int) = values[index] as String?
    override fun toArrayList(): ArrayList<Any?> = ArrayList(values.map { value ->
        when (value) { is ReadableMap -> value.toHashMap(); is ReadableArray -> value.toArrayList(); else -> value }
    })
    override fun pushMap(map: ReadableMap?) { values.add(map) }
    override fun toString() = values.toString()

    companion object {
        @JvmStatic
        fun from(list: List<*>): JavaOnlyArray = JavaOnlyArray().also { result -> list.forEach { result.values.add(JavaOnlyMap.wrap(it)) } }
    }
}

object Arguments {
    /**
     * React Native's own Arguments.createMap and createArray return the native-backed
     * WritableNativeMap and WritableNativeArray; this stub returns the plain JavaOnlyMap and
     * JavaOnlyArray.
     */
    @JvmStatic fun createMap(): WritableMap = JavaOnlyMap()
    @JvmStatic fun createArray(): WritableArray = JavaOnlyArray()
}
