package pro.ralderel.recoverdroid.model

/** Origen probable de un archivo recuperado. */
enum class OriginKind {
    UNKNOWN,
    WHATSAPP_SENT_STRONG,
    WHATSAPP_SENT_PROBABLE,
    /**
     * Attributed to WhatsApp, but whether it was sent or received is not determined.
     */
    WHATSAPP_DIRECTION_UNKNOWN
}
