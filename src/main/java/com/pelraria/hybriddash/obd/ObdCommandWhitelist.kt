package com.pelraria.hybriddash.obd

/**
 * Whitelist difensiva dei comandi inviabili all'adattatore ELM327/OBDLink.
 * Tutto cio' che non e' elencato qui e' vietato.
 *
 * `SecurityAccess` (27) NON e' ammesso.
 */
object ObdCommandWhitelist {

    /** Comandi AT esatti (configurazione dell'adattatore, nessun frame CAN). */
    private val exactAtCommands = setOf(
        "ATZ", "ATE0", "ATE1", "ATL0", "ATL1",
        "ATS0", "ATS1", "ATH0", "ATH1",
        "ATSP0", "ATSP6", "ATCAF0", "ATCAF1",
        "ATAT0", "ATAT1", "ATAT2",
        "ATRV", "ATDPN",
        "ATI", "ATWS", "ATD", "ATAR", "ATMA"
    )

    /** Prefissi AT parametrizzati, seguiti da un argomento esadecimale. */
    private val prefixAtCommands = setOf("ATSH", "ATFCSH", "ATFCSD", "ATFCSM", "ATSI", "ATCRA", "ATCF", "ATCM")

    /** Comandi `ST*` (famiglia STN, firmware OBDLink): esatti e parametrizzati. */
    private val exactStCommands = setOf("STDI")
    private val prefixStCommands = setOf("STFAP", "STFCP")

    /**
     * Service UDS/OBD ammessi come primo byte di una richiesta grezza verso l'ECU.
     *
     * `SecurityAccess` (27), output test (2F/31) e tutto il resto restano respinti.
     */
    val allowedReadServices = setOf("01", "02", "03", "09", "21", "22")

    /** Regex per riconoscere una richiesta grezza (almeno 4 caratteri esadecimali). */
    private val hexRequestRegex = Regex("^[0-9A-Fa-f]{4,}$")

    /** Regex per un argomento AT valido: solo cifre esadecimali. */
    private val hexArgumentRegex = Regex("^[0-9A-F]+$")

    /** Regex per l'argomento di `STFAP`/`STFCP` (cifre esadecimali, spazi e virgole). */
    private val stArgumentRegex = Regex("^[0-9A-F ,]+$")

    /** Rimuove tutti gli spazi (incluse tabulazioni) per confrontare le richieste. */
    private val whitespaceRegex = Regex("\\s+")

    /**
     * `STPX h:<header>, d:<payload> [, r:<n>]`, senza distinzione tra maiuscole
     * e minuscole; `r:` e' facoltativo.
     */
    private val stpxRegex =
        Regex("^STPX\\s+h:([0-9A-Fa-f]+)\\s*,\\s*d:([0-9A-Fa-f]+)\\s*(,\\s*r:\\d+)?$", RegexOption.IGNORE_CASE)

    /**
     * Payload HEX grezzi ammessi solo in forma esatta, come richiesta grezza o
     * via `STPX` verso l'header [Pacifica68OldAddress].
     */
    val allowedComfortPayloads: Set<String> = setOf(
        "3011008000",
        "3011004000",
        "4005301100800000",
        "4005301100400000",
    )

    /**
     * Comandi di sessione UDS inviabili come payload grezzo: `1003`
     * (DiagnosticSessionControl) e `3E00` (TesterPresent).
     */
    private val allowedSessionCommands: Set<String> = setOf("1003", "3E00")

    /**
     * Verifica [command] contro la whitelist e lancia se non e' ammesso.
     *
     * @throws DisallowedCommandException se [command] non e' in whitelist
     */
    fun check(command: String) {
        if (!isAllowed(command)) {
            throw DisallowedCommandException(command)
        }
    }

    /** @return true se [command] e' in whitelist; non fa mai eccezione. */
    fun isAllowed(command: String): Boolean {
        val trimmed = command.trim()
        // An empty or blank command is never allowed.
        if (trimmed.isEmpty()) return false

        // 1. Solo caratteri stampabili ASCII (0x20..0x7E): niente controlli, niente CR/LF.
        if (!trimmed.all { it.code in 0x20..0x7E }) return false

        val upper = trimmed.uppercase()
        // The compact form lets "AT SH 7E0" match the same way as "ATSH7E0".
        val compact = upper.replace(whitespaceRegex, "")

        // 3. Comandi AT esatti.
        if (upper in exactAtCommands || compact in exactAtCommands) return true

        // 4. Comandi ST esatti (STDI).
        if (upper in exactStCommands || compact in exactStCommands) return true

        // 5. Comandi AT parametrizzati (prefisso + argomento esadecimale non vuoto).
        val matchedStdPrefix = prefixAtCommands.firstOrNull { compact.startsWith(it) }
        if (matchedStdPrefix != null) {
            val argument = compact.removePrefix(matchedStdPrefix)
            return argument.isNotEmpty() && hexArgumentRegex.matches(argument)
        }

        // 6. STPX: header e payload validati in isAllowedStpx.
        if (upper.startsWith("STPX")) return isAllowedStpx(upper)

        // 7. Altri comandi ST parametrizzati: argomento non vuoto e validato.
        val matchedStPrefix = prefixStCommands.firstOrNull { upper.startsWith(it) }
        if (matchedStPrefix != null) {
            // Unlike the AT prefixes, this keeps spaces, because the argument may contain space-
            // and comma-separated lists.
            val argument = upper.removePrefix(matchedStPrefix)
            return argument.isNotBlank() && stArgumentRegex.matches(argument)
        }

        // 8-9. Richiesta grezza consentita solo se contiene un payload ammesso.
        return isAllowedRawRequest(upper)
    }

    /**
     * 8-9. Richiesta grezza UDS/OBD. Sono ammessi i payload elencati in forma
     * esatta e richieste esadecimali brevi il cui service e' in
     * [allowedReadServices]. Blocca `27` SecurityAccess, output-test `2F/31`
     * e ogni service fuori allowlist.
     */
    private fun isAllowedRawRequest(upper: String): Boolean {
        val compact = upper.replace(whitespaceRegex, "")
        // The exact comfort and session payloads are checked before the length limit, because they
        // are longer than 6 characters or might otherwise fail the service check.
        if (compact in allowedComfortPayloads) return true
        if (compact in allowedSessionCommands) return true
        if (!hexRequestRegex.matches(compact)) return false
        // Una riga grezza da sola e' una richiesta SingleFrame: non deve trascinare
        // continuazioni multi-frame o comandi concatenati.
        if (compact.length > MaxRequestBytes * 2) return false
        return compact.substring(0, 2) in allowedReadServices
    }

    /** La forma `STPX h:<header>, d:<payload>` - solo se header e payload
     *  sono entrambi ammessi. */
    private fun isAllowedStpx(upper: String): Boolean {
        // matchEntire rejects any trailing text after the optional r: clause.
        val match = stpxRegex.matchEntire(upper) ?: return false
        val header = match.groupValues[1]
        val payload = match.groupValues[2]
        // An exact comfort payload is accepted only towards header 750, and in that case it
        // bypasses the length and service checks below.
        if (header.equals(Pacifica68OldAddress, ignoreCase = true) && payload in allowedComfortPayloads) {
            return true
        }
        // Altrimenti solo payload brevi, a byte interi, con service di sola lettura.
        return payload.length >= 2 &&
            payload.length % 2 == 0 &&
            payload.length <= MaxRequestBytes * 2 &&
            payload.substring(0, 2) in allowedReadServices
    }

    private const val Pacifica68OldAddress = "750"
    private const val MaxRequestBytes = 3
}
