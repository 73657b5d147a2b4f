/*
 * Describes an API call by domain, endpoint and HTTP method. buildUrl joins domain and endpoint,
 * then runs String.format over the whole path once per parameter.
 */
package fr.zalritia.tpe.communication

interface Route {

	val domain : String
	val endpoint : String
	val method : Method


	fun buildUrl(vararg params : String) : String {
		var path = domain + endpoint
		params.forEach {
			path = path.format(it)
		}
		return path
	}
}
