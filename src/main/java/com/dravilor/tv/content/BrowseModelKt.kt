@file:JvmName("BrowseModelKt")

package com.dravilor.tv.content

/** Id reservado da categoria de favoritos do usuário. */
const val CAT_FAVORITES = "__fav"

/** Id reservado da fileira de continuar assistindo. */
const val CAT_CONTINUE = "__continue"
