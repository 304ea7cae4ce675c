/*
 * Server base URL plus login; createSource may pass empty credentials.
 */
package com.dravilor.tv.content

data class XtreamConfig(val url: String, val username: String, val password: String)
