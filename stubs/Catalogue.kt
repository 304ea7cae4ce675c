// Stand-in data: the one small catalogue that stubs/ListServer.kt serves as an Xtream panel and as
// an M3U list. Made-up channels, movies and series; "Adultos +18" is the adult category the
// parental lock hides.
package stubs

data class Cat(val id: String, val name: String)

/** A channel; [m3u8] / [ts] false make that URL answer 404 (a channel that is off the air there). */
data class Channel(val id: Int, val name: String, val cat: String, val epg: String?, val m3u8: Boolean = true, val ts: Boolean = true)

data class Movie(
    val id: Int, val name: String, val cat: String, val year: Int, val rating: Double, val genre: String,
    val plot: String, val seconds: Int,
)

data class Ep(val id: Int, val season: Int, val number: Int, val title: String, val seconds: Int = 10)

data class Show(val id: Int, val name: String, val cat: String, val year: Int, val rating: Double, val genre: String, val plot: String, val episodes: List<Ep>)

object Catalogue {
    val liveCats = listOf(Cat("1", "Notícias"), Cat("2", "Esportes"), Cat("9", "Adultos +18"))
    val channels = listOf(
        Channel(11, "Jornal 24h", "1", "jornal24.br"),
        Channel(12, "Rede Notícias", "1", "redenoticias.br"),
        Channel(21, "Esporte Total", "2", "esportetotal.br"),
        Channel(22, "Gol TV", "2", null, m3u8 = false),
        Channel(23, "Arena Fora do Ar", "2", null, m3u8 = false, ts = false),
        Channel(91, "Noite Quente", "9", "noitequente.xx"),
    )

    val vodCats = listOf(Cat("31", "Ação"), Cat("32", "Comédia"), Cat("39", "Adultos XXX"))
    val movies = listOf(
        Movie(301, "Corrida Final (2021)", "31", 2021, 7.25, "Ação", "Um piloto aposentado volta às pistas para uma última corrida.", 120),
        Movie(302, "O Último Voo (2019)", "31", 2019, 6.8, "Ação, Suspense", "Uma tripulação enfrenta uma tempestade sobre o Atlântico.", 120),
        Movie(311, "Risos em Família (2022)", "32", 2022, 8.0, "Comédia", "Três gerações passam as férias na mesma casa.", 120),
        Movie(391, "Noite Proibida", "39", 2020, 5.0, "Adulto", "Somente para maiores.", 60),
    )

    val seriesCats = listOf(Cat("41", "Drama"), Cat("42", "Animação"))
    val series = listOf(
        Show(401, "Caminhos", "41", 2020, 8.4, "Drama", "Duas irmãs reconstroem a vida numa cidade do interior.", listOf(
            Ep(4011, 1, 1, "Caminhos S01E01 [DUB]"), Ep(4012, 1, 1, "Caminhos S01E01 [LEG]"),
            Ep(4013, 1, 2, "Caminhos S01E02 [DUB]"), Ep(4014, 1, 2, "Caminhos S01E02 [LEG]"),
            Ep(4021, 2, 1, "Caminhos S02E01 [LEG]"),
        )),
        Show(402, "Turma do Bairro", "42", 2018, 7.1, "Animação, Comédia", "As aventuras de uma turma de vizinhos.", listOf(
            Ep(4101, 1, 1, "Turma do Bairro S01E01"), Ep(4102, 1, 2, "Turma do Bairro S01E02"), Ep(4103, 1, 3, "Turma do Bairro S01E03"),
        )),
    )
}
