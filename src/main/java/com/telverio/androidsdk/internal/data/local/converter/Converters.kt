package com.telverio.androidsdk.internal.data.local.converter

import androidx.room.TypeConverter
import com.telverio.androidsdk.internal.data.model.CropCssEntity
import com.telverio.androidsdk.internal.data.model.Interaction
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Type converter Room tùy chỉnh cho các kiểu dữ liệu tùy chỉnh.
 * Cung cấp các phương thức để chuyển đổi giữa danh sách các cặp giá trị float và chuỗi để lưu trữ trong cơ sở dữ liệu.
 */
internal class Converters {

    /**
     * Chuyển đổi một chuỗi thành danh sách các cặp float.
     *
     * @param value Chuỗi được phân tách bằng dấu chấm phẩy chứa các cặp float được phân tách bằng dấu phẩy.
     * @return Danh sách các cặp float.
     */
    @TypeConverter
    fun fromString(value: String?): List<Pair<Float, Float>> {
        // A null input yields an empty list, not null. Because toString ends every pair with ";",
        // splitting leaves a trailing empty segment, and that segment fails the size check below.
        // For example, "1.0,2.0;3.0,4.0;" gives [(1.0, 2.0), (3.0, 4.0)].
        val listType = value?.split(";") ?: emptyList()
        val pairsList = mutableListOf<Pair<Float, Float>>()

        for (it in listType) {
            val pairValues = it.split(",")
            // A segment that does not have exactly two comma parts, or that holds an unparsable
            // float, is dropped silently. The rest of the list is still read.
            if (pairValues.size == 2) {
                val start = pairValues[0].toFloatOrNull() ?: continue
                val end = pairValues[1].toFloatOrNull() ?: continue
                pairsList.add(Pair(start, end))
            }
        }
        return pairsList
    }

    /**
     * Chuyển đổi danh sách các cặp float thành chuỗi được phân tách bằng dấu chấm phẩy.
     *
     * @param pairs Danh sách các cặp float.
     * @return Chuỗi được phân tách bằng dấu chấm phẩy chứa các cặp float được phân tách bằng dấu phẩy.
     */
    @TypeConverter
    fun toString(pairs: List<Pair<Float, Float>>): String {
        val stringBuilder = StringBuilder()
        for (pair in pairs) {
            // Every pair ends with ";", including the last one. An empty list therefore gives "",
            // and (1.5, 2.0) gives "1.5,2.0;". Float.toString always writes "." as the decimal
            // separator, so fromString can parse the value back.
            stringBuilder.append("${pair.first},${pair.second};")
        }
        return stringBuilder.toString()
    }

    /**
     * Tạo một danh sách [Interaction] từ chuỗi json đã cho bằng cách sử dụng [Json.decodeFromString]
     */
    @TypeConverter
    fun fromStringInteraction(value: String): List<Interaction>? = Json.decodeFromString(
        ListSerializer(Interaction.serializer()).nullable,
        value
    )

    /**
     * Chuyển đổi danh sách [Interaction] thành chuỗi, được tuần tự hóa bởi [Json.encodeToString].
     */
    @TypeConverter
    fun toStringInteraction(value: List<Interaction>?): String = Json.encodeToString(
        ListSerializer(Interaction.serializer()).nullable,
        value
    )

    /**
     * Tạo một đối tượng [List<String>] từ chuỗi json đã cho bằng cách sử dụng [Json.decodeFromString]
     */
    @TypeConverter
    fun fromListStringSlots(value: String): List<String>? = Json.decodeFromString(
        ListSerializer(String.serializer()).nullable,
        value
    )

    /**
     * Chuyển đổi kiểu [List<String>] thành chuỗi, được tuần tự hóa bởi [Json.encodeToString].
     */
    @TypeConverter
    fun toStringListStringSlots(value: List<String>?): String = Json.encodeToString(
        ListSerializer(String.serializer()).nullable,
        value
    )

    /**
     * Tạo một đối tượng [List<List<Int>>] từ chuỗi json đã cho bằng cách sử dụng [Json.decodeFromString]
     */
    @TypeConverter
    fun fromStringBorderColors(value: String): List<List<Int>>? = Json.decodeFromString(
        ListSerializer(
            ListSerializer(Int.serializer())
        ).nullable,
        value
    )

    /**
     * Chuyển đổi kiểu [List<List<Int>>] thành chuỗi, được tuần tự hóa bởi [Json.encodeToString].
     */
    @TypeConverter
    fun toStringBorderColors(value: List<List<Int>>?): String = Json.encodeToString(
        ListSerializer(
            ListSerializer(Int.serializer())
        ).nullable,
        value
    )

    /**
     * Tạo một đối tượng [List<Int>] từ chuỗi json đã cho bằng cách sử dụng [Json.decodeFromString]
     */
    @TypeConverter
    fun fromStringBorderColor(value: String): List<Int>? = Json.decodeFromString(
        ListSerializer(Int.serializer()).nullable,
        value
    )

    /**
     * Chuyển đổi kiểu [List<Int>] thành chuỗi, được tuần tự hóa bởi [Json.encodeToString].
     */
    @TypeConverter
    fun toStringBorderColor(value: List<Int>?): String = Json.encodeToString(
        ListSerializer(Int.serializer()).nullable,
        value
    )

    /**
     * Chuyển đổi chuỗi JSON thành đối tượng CropCssEntity, trả về null nếu lỗi
     */
    @TypeConverter
    fun fromStringCropCss(value: String?): CropCssEntity? = value?.let {
        // Malformed JSON or a shape that does not match CropCssEntity is read as null, so a bad
        // stored value does not throw during a query.
        try {
            Json.decodeFromString<CropCssEntity>(it)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Chuyển đổi đối tượng CropCssEntity thành chuỗi JSON, trả về null nếu lỗi
     */
    @TypeConverter
    fun toStringCropCss(value: CropCssEntity?): String? = value?.let {
        // An encoding failure is stored as null instead of being thrown. A later read then returns
        // null, the same as for a missing value.
        try {
            Json.encodeToString<CropCssEntity>(it)
        } catch (e: Exception) {
            null
        }
    }
}
