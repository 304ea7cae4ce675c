/*
 * Exception type that carries only a message; no cause is passed to the superclass.
 */
package com.dravilor.tv.content

class SourceException(message: String) : Exception(message)
