package com.pelraria.hybriddash.obd

/**
 * Base astratta per i transport OBD concreti.
 *
 * Impone il vincolo di architettura: l'UNICO punto attraverso cui un
 * comando può raggiungere il canale di scrittura è [sendCommand], che
 * esegue SEMPRE la validazione della whitelist read-only PRIMA di
 * delegare all'implementazione concreta. Le sottoclassi devono
 * implementare [sendCommandInternal] (la scrittura reale sul canale) e
 * NON possono bypassare il check, perché `sendCommand` è `final`.
 */
abstract class BaseObdTransport : ObdTransport {

    /** Implementazione concreta della scrittura sul canale (post-whitelist). */
    protected abstract suspend fun sendCommandInternal(command: String): ObdResponse

    /**
     * This method is final, so no subclass can reach sendCommandInternal without first passing the
     * whitelist check.
     */
    final override suspend fun sendCommand(command: String): ObdResponse {
        // CHECK OBBLIGATORIO: throw se il comando non è nella whitelist.
        // Avviene qui, prima di qualunque scrittura su socket/connessione.
        ObdCommandWhitelist.check(command)
        // If check throws DisallowedCommandException, nothing is written; the exception reaches
        // the caller unchanged.
        return sendCommandInternal(command)
    }
}
