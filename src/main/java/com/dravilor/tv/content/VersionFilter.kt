/*
 * The ALL, DUB, LEG order drives VersionPrefs.cycle; ALL is never stored.
 */
package com.dravilor.tv.content

enum class VersionFilter { ALL, DUB, LEG }
