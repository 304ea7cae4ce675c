package com.dravilor.tv

/** Falha de download/instalacao do update. */
class UpdateException(message: String) : Exception(message)
