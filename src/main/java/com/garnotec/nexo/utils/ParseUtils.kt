/*
 * Reads an XML string with a pull parser and hands each element's tag, attributes and last text to
 * a ParseHandler. An element is reported once, either when its first child starts or when it ends,
 * whichever comes first. A full read ends with onEndParseDocument. Any throwable is logged and
 * reported through onErrorOccurred instead.
 */
package com.garnotec.nexo.utils

import com.garnotec.nexo.ParseHandler
import java.io.StringReader
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

fun parseResponse(file: String, parseHandler: ParseHandler) {
    var valuesCache = HashMap<String, String>()
    var currentTag: String? = null
    var currentValue: String? = null

    fun completeParsing() {
        parseHandler.onEndParseTag(currentTag!!, valuesCache, currentValue)
        currentTag = null
        currentValue = null
        // The same map is passed to the handler and then emptied, so a handler must copy it to
        // keep it.
        valuesCache.clear()
    }

    try {

        val factory: XmlPullParserFactory = XmlPullParserFactory.newInstance()
        factory.isNamespaceAware = true

        val xpp: XmlPullParser = factory.newPullParser()
        xpp.setInput(StringReader(file))

        var paused = true
        var eventType: Int = xpp.eventType
        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.START_TAG -> {
                    // For <a k="1"><b>t</b></a>, starting b reports a with null text, and the
                    // later end of a is skipped.
                    if (!paused) {
                        completeParsing()
                    }
                    currentTag = xpp.name
                    currentValue = null
                    paused = false
                    for (i in 0 until xpp.attributeCount) {
                        val key = xpp.getAttributeName(i)
                        val value = xpp.getAttributeValue(i)
                        valuesCache[key] = value
                    }
                }
                XmlPullParser.TEXT -> {
                    currentValue = xpp.text
                }
                XmlPullParser.END_TAG -> {
                    if (!paused) {
                        completeParsing()
                        paused = true
                    }
                }
            }
            eventType = xpp.next()
        }
        parseHandler.onEndParseDocument()
    } catch (t: Throwable) {
        logError(t.stackTraceToString())
        parseHandler.onErrorOccurred()
    }
}
