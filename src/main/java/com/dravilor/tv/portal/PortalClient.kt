package com.dravilor.tv.portal

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.net.ssl.SSLException

/** Mensagem amigável para uma falha de rede. */
fun networkMessage(e: IOException): String = when (e) {
    is SocketTimeoutException -> "O servidor demorou para responder. Tente de novo."
    is UnknownHostException -> "Sem internet no aparelho (não achou o endereço do servidor)."
    is SSLException -> "Falha na conexão segura (HTTPS). Confira se a data e a hora do aparelho estão certas."
    is ConnectException -> "Sem conexão com o servidor."
    else -> "Sem conexão com o servidor."
}
