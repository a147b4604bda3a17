/*
 * Runs a one-time portal check: ensure works on the IO dispatcher under a mutex, returns early
 * once the store reports a verification, and otherwise checks the verifier's reply before saving
 * it.
 */
package ru.velvedex.studycalendar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class RegistrationGate(
    private val store: RegistrationStore,
    private val verifier: ClinicVerifier,
) {
    private val mutex = Mutex()

    suspend fun ensure(domain: String) = withContext(Dispatchers.IO) {
        mutex.withLock {
            if (store.portalVerified) return@withLock
            val clinic = verifier.verify(domain)
            // This rejects a blank name, a name over 200 code points, or a returned domain that
            // differs from the requested one by more than letter case.
            if (
                clinic.name.isBlank() ||
                clinic.name.codePointCount(0, clinic.name.length) > 200 ||
                !clinic.domain.equals(domain, ignoreCase = true)
            ) {
                throw PortalCheckException("Портал вернул некорректное подтверждение.")
            }
            store.savePortalVerification(clinic)
        }
    }
}
