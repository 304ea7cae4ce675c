package com.dravilor.tv.portal

/** Falha nas chamadas ao portal. */
class PortalException(
    val status: Int,
    val bodyStatus: String?,
    message: String,
) : Exception(message)
