package fr.zalritia.tpe.communication

import java.util.Date

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

object DateTimeSerializer : KSerializer<Date> {
	override val descriptor: SerialDescriptor =
		PluginGeneratedSerialDescriptor("java.util.Date", null, 0)

	/**
	 * parse throws ParseException on text that does not match getDateTimeFormat(). Both directions
	 * must use this format to round-trip.
	 */
	override fun deserialize(decoder: Decoder): Date {
		return getDateTimeFormat().parse(decoder.decodeString())
	}

	override fun serialize(encoder: Encoder, value: Date) {
		encoder.encodeString(getDateTimeFormat().format(value))
	}
}
