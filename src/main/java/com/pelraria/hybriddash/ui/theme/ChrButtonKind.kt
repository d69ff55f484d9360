package com.pelraria.hybriddash.ui.theme

/**
 * As variantes de botão do sistema Chr.
 */
enum class ChrButtonKind {
    /** Preenchido tonal. */
    TONAL,

    /** Só contorno, sem preenchimento. */
    OUTLINED,

    /** Só o rótulo. */
    TEXT,

    /** Para ações destrutivas. */
    DANGER,
}
