/*
 * Converts BigDecimal to and from its plain decimal text. JSON output is a bare number and other
 * formats get a string, so amounts keep their exact digits.
 */
package fr.zalritia.tpe.communication

import java.math.BigDecimal

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonUnquotedLiteral
import kotlinx.serialization.json.jsonPrimitive

object BigDecimalSerializer : KSerializer<BigDecimal> {
	override val descriptor: SerialDescriptor =
		PrimitiveSerialDescriptor("java.math.BigDecimal", PrimitiveKind.STRING)

	override fun serialize(encoder: Encoder, value: BigDecimal) {
		if (encoder is JsonEncoder) {
			// toPlainString avoids exponent notation, so 1E+3 is written 1000, and the unquoted
			// literal emits it as a JSON number rather than "1000".
			encoder.encodeJsonElement(JsonUnquotedLiteral(value.toPlainString()));
		} else {
			encoder.encodeString(value.toPlainString())
		}
	}

	override fun deserialize(decoder: Decoder): BigDecimal {
		return if(decoder is JsonDecoder){
			val decodeJsonElement = decoder.decodeJsonElement()
			// content accepts a number or a quoted string. A non-primitive element throws, and
			// non-numeric text makes the BigDecimal constructor throw NumberFormatException.
			BigDecimal(decodeJsonElement.jsonPrimitive.content)
		}else {
			BigDecimal(decoder.decodeString())
		}
	}
}
