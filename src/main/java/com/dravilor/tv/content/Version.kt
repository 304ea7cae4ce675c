/*
 * Marks one of two versions; VersionFilter repeats both and adds ALL.
 */
package com.dravilor.tv.content

enum class Version { DUB, LEG }
