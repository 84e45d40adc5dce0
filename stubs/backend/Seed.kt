// Stand-in for the app's server: the seed catalogue it ships (books, authors, genres, publishers, collections, news, info).
package backend

class SAuthor(val id: Int, val name: String, val birth: String, val death: String, val country: String, val bio: String)
class SBook(
    val id: Int, val title: String, val authors: List<Int>, val genres: List<Int>, val publisher: Int, val price: Int,
    val year: String, val language: String, val script: String, val rating: Float, val related: Int?, val pinned: Boolean,
    val isbn: String, val annotation: String
)
class SGroup(val id: Int, val name: String, val books: List<Int> = emptyList())
class SNews(val id: Int, val title: String, val img: Boolean, val content: String, val date: Long)

object Seed {
    val authors = listOf(
        SAuthor(1, "Abdulla Qodiriy", "1894-04-10", "1938-10-04", "Uzbekistan", "Author of the first Uzbek novel."),
        SAuthor(2, "Cho'lpon", "1897-01-01", "1938-10-04", "Uzbekistan", "Poet, playwright and novelist."),
        SAuthor(3, "Alisher Navoiy", "1441-02-09", "1501-01-03", "Uzbekistan", "Poet and thinker of Herat."),
        SAuthor(4, "Lev Tolstoy", "1828-09-09", "1910-11-20", "Russia", "Novelist of Yasnaya Polyana."),
        SAuthor(5, "Fyodor Dostoevsky", "1821-11-11", "1881-02-09", "Russia", "Novelist of Saint Petersburg."),
        SAuthor(6, "Anton Chekhov", "1860-01-29", "1904-07-15", "Russia", "Master of the short story and the play."),
        SAuthor(7, "Jane Austen", "1775-12-16", "1817-07-18", "England", "Novelist of manners."),
        SAuthor(8, "Charles Dickens", "1812-02-07", "1870-06-09", "England", "Novelist of Victorian London.")
    )
    private const val UZ = "O'zbek"
    private const val RU = "Русский"
    val books = listOf(
        SBook(1, "O'tkan kunlar", listOf(1), listOf(1, 2), 1, 0, "1926", UZ, "latin", 4.8f, 2, true, "978-9943-01-001-1",
            "<p>Otabek and Kumush: love and intrigue in nineteenth-century Tashkent and Margilan.</p><p>The first Uzbek novel, " +
                "written between 1922 and 1925, follows a young merchant caught between his family, his heart and the politics " +
                "of the khanate.</p>"),
        SBook(2, "Ўткан кунлар", listOf(1), listOf(1, 2), 1, 0, "1926", UZ, "cyrillic", 4.7f, 1, false, "978-9943-01-002-8",
            "<p>The Cyrillic edition of the first Uzbek novel.</p>"),
        SBook(3, "Mehrobdan chayon", listOf(1), listOf(1, 2), 1, 12000, "1929", UZ, "latin", 4.5f, 4, true, "978-9943-01-003-5",
            "<p>A scorpion from the altar: Anvar and Ra'no at the court of Kokand.</p>"),
        SBook(4, "Меҳробдан чаён", listOf(1), listOf(1, 2), 1, 12000, "1929", UZ, "cyrillic", 4.4f, 3, false, "978-9943-01-004-2",
            "<p>The Cyrillic edition of Mehrobdan chayon.</p>"),
        SBook(5, "Kecha va kunduz", listOf(2), listOf(1), 1, 15000, "1936", UZ, "latin", 4.6f, null, false, "978-9943-01-005-9",
            "<p>Night and day: Zebi's fate in a changing Turkestan.</p>"),
        SBook(6, "Farhod va Shirin", listOf(3), listOf(4), 1, 0, "1484", UZ, "latin", 4.9f, null, false, "978-9943-01-006-6",
            "<p>The second poem of the Khamsa.</p>"),
        SBook(7, "Война и мир", listOf(4), listOf(1, 2), 2, 20000, "1869", RU, "cyrillic", 4.9f, null, true, "978-5-00-000007-3",
            "<p>Russian society in the years of Napoleon's wars.</p>"),
        SBook(8, "Анна Каренина", listOf(4), listOf(1), 2, 18000, "1878", RU, "cyrillic", 4.7f, null, false, "978-5-00-000008-0",
            "<p>All happy families are alike.</p>"),
        SBook(9, "Преступление и наказание", listOf(5), listOf(1), 2, 0, "1866", RU, "cyrillic", 4.8f, null, false,
            "978-5-00-000009-7", "<p>Raskolnikov's crime and its price.</p>"),
        SBook(10, "Вишнёвый сад", listOf(6), listOf(3), 2, 0, "1904", RU, "cyrillic", 4.3f, null, false, "978-5-00-000010-3",
            "<p>A family estate is sold at auction.</p>"),
        SBook(11, "Pride and Prejudice", listOf(7), listOf(1), 3, 0, "1813", "English", "latin", 4.6f, null, true,
            "978-0-00-000011-5", "<p>Elizabeth Bennet and Mr Darcy.</p>"),
        SBook(12, "Great Expectations", listOf(8), listOf(1), 3, 11000, "1861", "English", "latin", 4.2f, null, false,
            "978-0-00-000012-2", "<p>Pip, Estella and an unknown benefactor.</p>")
    )
    val genres = listOf(SGroup(1, "Novel"), SGroup(2, "Historical"), SGroup(3, "Drama"), SGroup(4, "Poetry"), SGroup(5, "Science fiction"))
    val publishers = listOf(SGroup(1, "Tong Press"), SGroup(2, "Ural Books"), SGroup(3, "Riverside House"), SGroup(4, "Empty Leaf"))
    val collections = listOf(
        SGroup(1, "Uzbek classics", listOf(1, 3, 5, 6)), SGroup(2, "Russian classics", listOf(7, 8, 9, 10)),
        SGroup(3, "English novels", listOf(11, 12)), SGroup(4, "Coming soon")
    )
    val news = listOf(
        SNews(1, "Welcome", false, "Welcome to the store. Free classics are waiting in the Store tab.", 1700000000),
        SNews(2, "New: Uzbek classics", true, "Both editions of O'tkan kunlar, in Latin and Cyrillic script, are now free.", 1700500000),
        SNews(3, "Top up with PayPal", false, "You can now top up your balance with PayPal as well as Payme and Click. " +
            "The balance is kept in sum; a book bought once can be downloaded again on every device where you sign in " +
            "with the same account, and it stays in your library even when you remove it from a device.", 1701000000),
        SNews(4, "Russian classics", true, "Tolstoy, Dostoevsky and Chekhov joined the catalogue.", 1701500000)
    )
    private const val SITE = "https://bookshop.example/"
    private fun info(vararg pairs: String) = pairs.toList().chunked(2).map { mapOf("title" to it[0], "url" to SITE + it[1]) }
    val help = mapOf(
        "uz" to info("Kitob qanday sotib olinadi", "help/buy", "Balansni to'ldirish", "help/payment", "Kitobni o'qish", "help/read"),
        "ru" to info("Как купить книгу", "help/buy", "Пополнение баланса", "help/payment", "Чтение книги", "help/read"),
        "en" to info("How to buy a book", "help/buy", "Topping up the balance", "help/payment", "Reading a book", "help/read")
    )
    val about = mapOf(
        "uz" to info("Foydalanish shartlari", "terms", "Maxfiylik siyosati", "privacy", "Biz haqimizda", "about"),
        "ru" to info("Условия использования", "terms", "Политика конфиденциальности", "privacy", "О нас", "about"),
        "en" to info("Terms of use", "terms", "Privacy policy", "privacy", "About us", "about")
    )
}
