/*
 * Declares a single string property s that implementors must supply.
 */
package fr.zalritia.tpe.communication

interface IProtocol {
	val s : String
}
