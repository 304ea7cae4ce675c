package com.dravilor.tv

import com.dravilor.tv.content.Section
import com.dravilor.tv.content.VersionFilter

/**
 * Textos da interface em um lugar so. Tudo escrito de jeito claro, proprio para
 * leitura em controle remoto e em TV (nada de jargao). Mudar a redacao inteira
 * do app e editar so este arquivo.
 */
object Strings {
    /**
     * Interpolated by about() and whatsappMessage(), so renaming here changes both; exitTitle and
     * updateAllow spell the name out literally and do not follow.
     */
    const val APP_NAME = "DraviLor"

    // Entrada / boas-vindas
    const val watch = "Assistir"
    const val xtreamLogin = "Entrar com dados Xtream"
    const val addTypeXtream = "Dados Xtream"
    const val addTypeM3u = "Link M3U"
    const val addHintM3u = "Cole o link da lista M3U que voc\u00ea recebeu. Tamb\u00e9m d\u00e1 para cadastrar pelo site, com o MAC e o PIN."
    const val addLink = "Endere\u00e7o da lista (link .m3u)"
    const val manageLists = "Editar ou apagar lista"
    const val manageTitle = "Qual lista voc\u00ea quer editar?"
    const val exitTitle = "Sair do DraviLor?"
    const val exitYes = "Sair"
    const val exitNo = "Continuar"
    const val cancel = "Cancelar"
    const val close = "Fechar"
    const val expiredTitle = "Ativa\u00e7\u00e3o vencida"
    const val expiredTrialTitle = "O teste gr\u00e1tis terminou"
    const val updateLater = "Depois"
    const val updateNow = "Atualizar agora"
    const val updating = "Baixando\u2026"
    /**
     * Refers to tapping "Atualizar", the opening word of updateNow; rewording that button means
     * rewording this text too.
     */
    const val updateAllow = "Libere \"instalar apps desconhecidos\" para o DraviLor na tela que abriu e toque em Atualizar de novo."
    const val waitingList = "Aguardando uma lista ser cadastrada\u2026"
    const val changeList = "Trocar de lista"
    const val reload = "Atualizar listas"
    const val expiredText = "Para continuar, pe\u00e7a a ativa\u00e7\u00e3o a quem vendeu o app informando o MAC abaixo."
    const val blockedTitle = "Aparelho bloqueado"
    const val blockedText = "Fale com quem vendeu o app informando o MAC abaixo."
    const val demoBadge = "Demonstra\u00e7\u00e3o"
    const val noSubtitle = "Sem legenda"
    const val noTracks = "Sem faixas extras neste v\u00eddeo."
    /**
     * playErrorHevc also covers H.265 with its own wording; editing one does not change the other.
     */
    const val noVideoHevc = "Sem imagem: este v\u00eddeo est\u00e1 em H.265 (HEVC), formato que este aparelho n\u00e3o reproduz."
    const val noVideoCodec = "Sem imagem: este aparelho n\u00e3o reproduz o formato de v\u00eddeo deste conte\u00fado."

    // Setup guiado
    const val setupTitle = "Vamos configurar seu aparelho"
    const val setupStep1 = "No celular ou computador, abra o endere\u00e7o abaixo (ou leia o QR code)."
    const val setupStep2 = "Digite o MAC e o PIN deste aparelho."
    const val setupStep3 = "Cadastre sua lista. Ela aparece aqui sozinha."

    // PIN de seguranca e recuperacao
    const val pinCreate = "Crie um PIN de 4 n\u00fameros"
    const val pinConfirm = "Digite o PIN de novo"
    const val pinMismatch = "Os PINs n\u00e3o batem. Tente de novo."
    const val pinEnter = "Digite o PIN"
    const val pinWrong = "PIN errado."
    const val pinChange = "Trocar PIN"
    const val pinCurrent = "Digite o PIN atual"
    const val pinCreateButton = "Criar PIN"
    const val newPinButton = "Gerar novo PIN"
    const val newPinHint = "Use o MAC e o PIN no site para cadastrar listas. Gerar um novo PIN invalida o anterior."
    const val newPinDone = "Novo PIN do aparelho"
    const val newPinFailed = "N\u00e3o foi poss\u00edvel gerar o PIN agora."

    // Avisos recebidos (mensagem manual do painel)
    const val messageNew = "Novo aviso"
    const val messageOk = "OK"

    // Atalho mostrar/ocultar conteudo adulto
    const val adultTitle = "Conte\u00fado adulto"
    const val adultLocked = "Oculto. Digite o PIN para mostrar."
    const val adultUnlocked = "Vis\u00edvel at\u00e9 fechar o app."
    const val adultUnlock = "Desbloquear com PIN"
    const val adultLock = "Ocultar de novo"

    // Proximo episodio
    const val upNextWatch = "Assistir agora"
    /**
     * Same text as cancel, yet a separate constant.
     */
    const val upNextCancel = "Cancelar"

    // Adicionar outra lista
    const val addList = "Adicionar lista"
    /**
     * Same wording as xtreamLogin, but a separate constant; changing one does not change the
     * other.
     */
    const val addTitle = "Entrar com dados Xtream"
    const val addHint = "Digite os dados que voc\u00ea recebeu de quem vendeu a lista. Tamb\u00e9m d\u00e1 para cadastrar pelo site, com o MAC e o PIN."
    const val addServer = "Servidor (ex.: exemplo.com:8080)"
    const val addUser = "Usu\u00e1rio"
    const val addPassword = "Senha"
    const val addSave = "Salvar e conferir"
    const val addSaving = "Conferindo\u2026"

    /** Mensagem quando falta preencher um campo do cadastro manual. */
    fun addMissing(field: String) = "Preencha: $field."
    const val addFailed = "N\u00e3o foi poss\u00edvel cadastrar a lista."
    const val removeList = "Apagar lista"
    const val removeYes = "Sim, apagar"
    /**
     * The name is wrapped in double quotes: name Casa gives Apagar a lista "Casa"?
     */
    fun removeAsk(name: String) = "Apagar a lista \"$name\"?"
    const val removeFailed = "N\u00e3o foi poss\u00edvel apagar a lista."

    // Editar lista
    const val editName = "Nome da lista"
    const val editTitle = "Editar lista"
    const val defaultList = "Padr\u00e3o"

    /** Linha de conta: trial com data ou ativacao com vencimento. */
    fun trialUntil(date: String) = "Teste gr\u00e1tis at\u00e9 $date"
    /**
     * Dates come in already formatted; nothing here parses or localizes them.
     */
    fun activeUntil(date: String) = "Liberado at\u00e9 $date"
    fun deviceMac(mac: String) = "MAC: $mac"

    // Home
    const val homeTitle = "Suas listas"

    // Menu e busca global
    const val menuLive = "Canais"
    const val menuMovies = "Filmes"
    const val menuSeries = "S\u00e9ries"
    const val menuSearch = "Buscar"
    const val searchHint = "Buscar canais, filmes e s\u00e9ries"
    /**
     * States a two-letter minimum; filterHint says the same as "2+ letras".
     */
    const val searchMin = "Digite pelo menos 2 letras."
    const val searchNone = "Nada encontrado."

    /** Rotulo do tipo de item nos resultados da busca. */
    fun kindLabel(s: Section) = when (s) {
        // Every section other than Live and Movies falls into the else branch and is labelled as a
        // series.
        Section.Live -> "Canal"
        Section.Movies -> "Filme"
        else -> "S\u00e9rie"
    }

    // Categorias + favoritos + modo lista
    const val allCategories = "Todos"
    const val favorite = "\u2605 Favoritar"
    const val unfavorite = "\u2605 Remover dos favoritos"
    const val emptyCategory = "Nada nesta categoria."

    // Guia de programacao: ajuste de horas
    const val epgOffsetTitle = "Hor\u00e1rio do guia"
    const val epgOffsetHint = "Se o guia de programa\u00e7\u00e3o aparece adiantado ou atrasado, ajuste as horas."
    /** Rotulo do ajuste de horas: "Sem ajuste", "+2 h", "\u22123 h". */
    fun epgOffsetValue(h: Int) = when {
        // The negative branch negates h before printing it after U+2212, so -3 becomes "−3 h" with
        // one sign, not two.
        h == 0 -> "Sem ajuste"
        h > 0 -> "+$h h"
        else -> "\u2212${-h} h"
    }
    const val filterHint = "Filtrar nesta categoria (2+ letras)"

    // Guia: agora / a seguir
    const val epgNow = "Agora"
    const val epgNext = "A seguir"

    // Filme: escolha de audio/legenda antes de assistir
    const val audioSubs = "\u00c1udio e legenda"
    const val audio = "\u00c1udio"
    const val subtitles = "Legenda"

    // Menu
    const val menuSettings = "Configura\u00e7\u00f5es"

    // Player
    const val playErrorHevc = "Este aparelho n\u00e3o reproduz v\u00eddeos em H.265 (HEVC). Se este conte\u00fado estiver nesse formato, ele n\u00e3o vai abrir aqui."

    // Erros genericos de reproducao
    const val playFailed = "N\u00e3o foi poss\u00edvel reproduzir este v\u00eddeo."

    // Sem conexao com o servidor
    const val offlineTitle = "Sem conex\u00e3o com o servidor"
    const val offlineText = "Confira a internet do aparelho."
    const val retry = "Tentar de novo"

    // Tela da lista
    const val loading = "Carregando\u2026"
    const val back = "Voltar"

    // Series
    fun season(n: Int) = "Temporada $n"

    // Filtro de versao: dublados / legendados
    fun versionFilter(f: VersionFilter) = when (f) {
        // No else branch: this when must cover every VersionFilter value, so adding one breaks
        // compilation here until a label is added.
        VersionFilter.ALL -> "Todos"
        VersionFilter.DUB -> "S\u00f3 dublados"
        VersionFilter.LEG -> "S\u00f3 legendados"
    }

    /** Rotulo de uma linha de episodio (temporada, numero e nome). */
    fun episodeLabel(season: Int, number: Int, title: String): String =
        "T$season \u00b7 E$number  $title"
    /** Note under a row whose episode comes in [n] versions. */
    fun showAllVersions(n: Int) = "$n vers\u00f5es"
    /**
     * Only DUB produces "dublado"; LEG and ALL both produce "legendado".
     */
    fun noEpisodesInFilter(f: VersionFilter) =
        "Nenhum epis\u00f3dio ${if (f == VersionFilter.DUB) "dublado" else "legendado"} nesta temporada."

    // Aparelho
    const val deviceTitle = "Este aparelho"
    const val mac = "MAC"
    const val pin = "PIN"

    // Sobre / atualizacao
    const val aboutTitle = "Sobre"
    /**
     * The version is inserted as given; no prefix such as "v" is added.
     */
    fun updateTitle(version: String) = "Nova vers\u00e3o $version"
    const val updateText = "H\u00e1 uma vers\u00e3o nova do app. Baixe e instale agora (leva menos de um minuto)."

    // Configuracoes
    const val bufferTitle = "Buffer do v\u00eddeo"
    const val bufferHint = "Buffer maior segura mais v\u00eddeo antes de tocar: ajuda em conex\u00e3o lenta. Vale no pr\u00f3ximo v\u00eddeo."
    /** Linha das Configuracoes com a lista ativa. */
    fun settingsList(name: String) = "Lista: $name"
    const val terms = "Termos de uso"
    const val privacy = "Privacidade"
    const val support = "Suporte"
    /**
     * For version "2.1" this yields "DraviLor 2.1".
     */
    fun about(version: String) = "$APP_NAME $version"

    /** Progresso do download de uma lista. */
    fun downloading(mb: Long) = "Baixando a lista\u2026 $mb MB"

    /** Barra "Up Next" do fim do episódio. */
    fun upNextIn(s: Int) = "Próximo episódio em $s s"

    /** QR de apoio/pedido de ajuda pelo WhatsApp. */
    fun talkTo(name: String) = "Aponte a câmera do celular para falar com $name no WhatsApp"

    /** Mensagem pré-preenchida do WhatsApp (ativar/renovar) com o MAC junto. */
    fun whatsappMessage(renew: Boolean, mac: String) =
        "Olá! Quero ${if (renew) "renovar" else "ativar"} o $APP_NAME no meu aparelho. MAC: $mac"
}
