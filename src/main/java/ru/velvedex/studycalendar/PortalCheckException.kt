/*
 * An exception whose message is the text shown to the user when a portal check fails.
 */
package ru.velvedex.studycalendar

class PortalCheckException(message: String) : Exception(message)
