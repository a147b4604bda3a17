/*
 * View modes, each carrying its Russian display label.
 */
package ru.velvedex.studycalendar

enum class CalendarMode(val title: String) { DAY("День"), WEEK("Неделя"), MONTH("Месяц") }
