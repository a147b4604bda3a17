/*
 * Lists the three screen states CONNECT, DOCTORS and CALENDAR.
 */
package ru.velvedex.studycalendar

enum class Screen { CONNECT, DOCTORS, CALENDAR }
