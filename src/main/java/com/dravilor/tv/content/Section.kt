/*
 * Fixed set of five sections; ordinal values follow the declaration order.
 */
package com.dravilor.tv.content

enum class Section { Live, Movies, Series, Search, Settings }
