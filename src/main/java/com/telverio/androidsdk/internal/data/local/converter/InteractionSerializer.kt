package com.telverio.androidsdk.internal.data.local.converter

import com.telverio.androidsdk.internal.data.model.BinaryPollInteraction
import com.telverio.androidsdk.internal.data.model.CtaInteraction
import com.telverio.androidsdk.internal.data.model.EmptyInteraction
import com.telverio.androidsdk.internal.data.model.Interaction
import com.telverio.androidsdk.internal.data.model.MultiplePollInteraction
import com.telverio.androidsdk.internal.data.model.QuizzesInteraction
import com.telverio.androidsdk.internal.data.model.ReplyInteraction
import com.telverio.androidsdk.internal.data.model.ShoppingInteraction
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Bộ xử lý giải tuần tự hóa JSON cho kiểu dữ liệu [Interaction]. Bộ xử lý chọn
 * kiểu con của [Interaction] dựa trên thuộc tính "type".
 */
internal object InteractionSerializer :
    JsonContentPolymorphicSerializer<Interaction>(Interaction::class) {
    // Chọn cách giải tuần tự hóa dựa trên thuộc tính type trong JSON
    override fun selectDeserializer(element: JsonElement): DeserializationStrategy<Interaction> {
        // Lấy giá trị type từ element
        val type = element.jsonObject["type"]?.jsonPrimitive?.content
        // The element must be a JSON object, and "type" must be a primitive, or decoding throws. A
        // missing "type", or any value not listed, falls back to EmptyInteraction instead of
        // failing. Matching is case-sensitive, so "BinaryPoll" also becomes EmptyInteraction.
        return when (type) { // Xử lý decode dựa trên các type khác nhau
            "binaryPoll" -> BinaryPollInteraction.serializer()
            "shopping" -> ShoppingInteraction.serializer()
            "cta" -> CtaInteraction.serializer()
            "quiz" -> QuizzesInteraction.serializer()
            "reply" -> ReplyInteraction.serializer()
            "multiplePoll" -> MultiplePollInteraction.serializer()
            else -> EmptyInteraction.serializer()
        }
    }
}
