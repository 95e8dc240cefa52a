/*
 * Room converters that store an Int list as a Gson JSON string and read such a string back as an
 * Int array.
 */
package com.melretor.restingrespiratoryratenative.db.converts

import androidx.room.TypeConverter
import com.google.gson.Gson

class Converters {

    @TypeConverter
    fun listToJson(value: ArrayList<Int>?): String = Gson().toJson(value)

    @TypeConverter
    fun jsonToList(value: String): Array<Int> = Gson().fromJson(value, Array<Int>::class.java)

}
