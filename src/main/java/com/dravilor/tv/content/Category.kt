package com.dravilor.tv.content

/** A category of a list section, as the list server names it. */
data class Category(val id: String, val name: String)
