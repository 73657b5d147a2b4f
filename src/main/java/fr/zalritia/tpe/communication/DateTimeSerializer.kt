package fr.zalritia.tpe.communication

import java.util.Date

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor

object DateTimeSerializer : KSerializer<Date> {
	override val descriptor: SerialDescriptor =
		PrimitiveSerialDescriptor("java.util.Date", PrimitiveKind.STRING)

	/**
	 * parse throws ParseException on text that does not match dateTimeFormat. Both directions
	 * must use this format to round-trip.
	 */
	override fun deserialize(decoder: Decoder): Date {
		return dateTimeFormat.parse(decoder.decodeString())
	}

	override fun serialize(encoder: Encoder, value: Date) {
		encoder.encodeString(dateTimeFormat.format(value))
	}
}
