/*
 * Lists the HTTP verbs a Route can declare for its request.
 */
package fr.zalritia.tpe.communication

enum class Method {
	GET,
	POST,
	DELETE
}
