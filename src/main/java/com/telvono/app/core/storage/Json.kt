package com.telvono.app.core.storage

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/** The store's JSON tree: objects, arrays, numbers and strings. */
object Json {
    sealed class Value {
        data class Obj(val fields: Map<String, Value>) : Value()
        data class Arr(val items: List<Value>) : Value()
        data class Num(val value: Double) : Value()
        data class Str(val value: String) : Value()
    }

    /** Throws IllegalArgumentException on malformed input or any other kind of value. */
    fun parse(source: String): Value {
        val tokener = JSONTokener(source)
        val value = try {
            tokener.nextValue()
        } catch (error: JSONException) {
            throw IllegalArgumentException("Malformed JSON", error)
        }
        require(!tokener.more()) { "Trailing characters after JSON" }
        return toValue(value)
    }

    fun write(value: Value): String = toJson(value).toString()

    private fun toValue(value: Any?): Value = when (value) {
        is JSONObject -> Value.Obj(value.keys().asSequence().associateWithTo(linkedMapOf()) { toValue(value.get(it)) })
        is JSONArray -> Value.Arr(List(value.length()) { toValue(value.get(it)) })
        is Number -> Value.Num(value.toDouble())
        is String -> Value.Str(value)
        else -> throw IllegalArgumentException("Unsupported JSON value")
    }

    private fun toJson(value: Value): Any = when (value) {
        is Value.Obj -> JSONObject().apply { value.fields.forEach { (name, field) -> put(name, toJson(field)) } }
        is Value.Arr -> JSONArray().apply { value.items.forEach { put(toJson(it)) } }
        // An integral value is written without a fraction, so epoch milliseconds read back exactly.
        is Value.Num -> if (value.value % 1.0 == 0.0 && Math.abs(value.value) < 1e15) value.value.toLong() else value.value
        is Value.Str -> value.value
    }
}
