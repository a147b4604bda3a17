package ru.velvedex.studycalendar

/** Считает, сколько ещё нужно ждать до следующей попытки обновления. */
object RefreshTiming {
    const val INTERVAL_MS = 5L * 60L * 1_000L

    /** Первая попытка начинает отсчёт; любая повторная выполняется только по истечении интервала. */
    fun delayMillis(lastAttemptAt: Long?, now: Long): Long =
        lastAttemptAt?.let { (INTERVAL_MS - (now - it).coerceAtLeast(0L)).coerceAtLeast(0L) } ?: 0L
}
