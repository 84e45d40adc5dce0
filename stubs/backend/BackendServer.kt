// Stand-in for the app's server: a small working backend on 127.0.0.1 serving every ApiService path from its own data.
package backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.random.Random

class Account(val id: Int, var username: String, val email: String?, val phone: String?, var password: String) {
    var confirmed = false
    var resetAllowed = false
    var balance = 0
    val wishlist = linkedSetOf<Int>()
    val bought = mutableListOf<Int>()
    val rates = mutableMapOf<Int, Int>()
}

class PayPalOrder(val user: Account, val amount: Int) { var paid = false; var credited = false }

class Req(val params: Map<String, String>, val user: Account?) {
    fun s(name: String) = params[name].orEmpty()
    fun i(name: String) = params[name]?.toIntOrNull() ?: 0
    val page get() = maxOf(1, i("page"))
    val u get() = user!!
}

class Res(val code: Int, val body: Any?, val type: String = "application/json; charset=utf-8")

private class Route(val method: String, val parts: List<String>, val auth: Boolean, val handler: (Req) -> Res)

/** Serves under "/api/"; [baseUrl] is what ApiUtils.BASE_URL must equal. Port 0 takes any free port. */
class BackendServer(port: Int = 0) {
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val pool = Executors.newCachedThreadPool()
    private val gson = Gson()
    private val routes = mutableListOf<Route>()
    private val accounts = mutableListOf<Account>()
    private val tokens = mutableMapOf<String, Account>()
    private val codes = mutableMapOf<String, String>()
    /** PayPal orders by token; nothing here pays one, the payment is the billing side's part. */
    val paypal = linkedMapOf<String, PayPalOrder>()
    private val sizes = mutableMapOf<Int, Int>()

    val baseUrl get() = "http://127.0.0.1:${http.address.port}/api/"

    /** Feedback texts as received, each prefixed with the sender's id (0 for a guest). */
    val feedback = mutableListOf<String>()

    /** The last confirmation code "sent" to this phone (any format; digits are compared). */
    fun lastCode(phone: String) = synchronized(this) { codes[digits(phone)] }

    fun start() = apply { http.executor = pool; http.createContext("/") { handle(it) }; http.start(); log("listening at $baseUrl") }

    fun stop() { http.stop(0); pool.shutdown() }

    private fun log(text: String) = println("[backend] $text")
    private fun digits(phone: String) = phone.filter { it.isDigit() }
    private fun msg(code: Int, text: String) = Res(code, mapOf("message" to text))
    private fun ok(text: String = "ok") = msg(200, text)
    private fun html(text: String) = Res(200, "<html><body><h2>$text</h2></body></html>", "text/html; charset=utf-8")

    private fun handle(ex: HttpExchange) {
        val res = try {
            val path = ex.requestURI.rawPath.removePrefix("/api/").trim('/').split('/')
            val query = ex.requestURI.rawQuery.orEmpty()
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val params = mutableMapOf<String, String>()
            for (text in listOf(query, if (body.startsWith("{")) "" else body))
                text.split('&').filter { it.isNotEmpty() }.forEach {
                    params[URLDecoder.decode(it.substringBefore('='), "UTF-8")] = URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
                }
            if (body.startsWith("{"))
                gson.fromJson(body, JsonObject::class.java).entrySet().forEach { params[it.key] = it.value.asString }
            val route = routes.firstOrNull { r ->
                r.method == ex.requestMethod && r.parts.size == path.size &&
                    r.parts.indices.all { r.parts[it].startsWith("{") || r.parts[it] == path[it] }
            }
            route?.parts?.forEachIndexed { i, part -> if (part.startsWith("{")) params[part.trim('{', '}')] = path[i] }
            synchronized(this) {
                val user = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }
                when {
                    route == null -> msg(404, "no such path")
                    route.auth && user == null -> msg(401, "sign in first")
                    else -> route.handler(Req(params, user))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            msg(500, e.toString())
        }
        val bytes = when (res.body) {
            is ByteArray -> res.body
            is String -> res.body.toByteArray()
            else -> gson.toJson(res.body).toByteArray()
        }
        ex.responseHeaders.set("Content-Type", res.type)
        ex.sendResponseHeaders(res.code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, auth: Boolean = false, handler: (Req) -> Res) {
        routes += Route(method, path.split('/'), auth, handler)
    }

    /** The user path needs a token; its "guest/" twin does not. */
    private fun both(path: String, handler: (Req) -> Res) {
        route("GET", path, true, handler)
        route("GET", "guest/$path", false, handler)
    }

    // ---- catalogue as JSON ----
    private fun img(name: String) = "${baseUrl}images/$name.png"
    private fun bookOf(id: Int) = Seed.books.firstOrNull { it.id == id }
    private fun booksOf(author: Int) = Seed.books.filter { author in it.authors }
    private fun sales(b: SBook) = accounts.count { b.id in it.bought }
    private fun rating(b: SBook): Float {
        val rates = accounts.mapNotNull { it.rates[b.id] }
        return (b.rating * 10 + rates.sum()) / (10 + rates.size)
    }

    private fun author(a: SAuthor) = mapOf(
        "id" to a.id, "name" to a.name, "thumbnail" to img("author-${a.id}"), "books_count" to booksOf(a.id).size,
        "bio" to a.bio, "birth_date" to a.birth, "death_date" to a.death, "counrty" to a.country
    )
    private fun genre(g: SGroup) =
        mapOf("id" to g.id, "name" to g.name, "image" to img("genre-${g.id}"), "books_count" to Seed.books.count { g.id in it.genres })
    private fun publisher(p: SGroup) =
        mapOf("id" to p.id, "name" to p.name, "logo" to img("publisher-${p.id}"), "books_count" to Seed.books.count { it.publisher == p.id })

    private fun book(b: SBook, u: Account?, deep: Boolean = false): Map<String, Any?> = mapOf(
        "id" to b.id, "title" to b.title, "thumbnail" to img("book-${b.id}"), "cover" to img("cover-${b.id}"), "price" to b.price,
        "rating" to rating(b), "authors" to b.authors.map { id -> author(Seed.authors.first { it.id == id }) },
        "genres" to b.genres.map { id -> genre(Seed.genres.first { it.id == id }) },
        "inwishlist" to (u != null && b.id in u.wishlist), "purchased" to (u != null && b.id in u.bought),
        "annotation" to b.annotation, "user_rate" to u?.rates?.get(b.id), "size" to sizes.getOrPut(b.id) { Files.epub(b).size },
        "year" to b.year, "isbn" to b.isbn, "script" to b.script, "language" to b.language,
        "publisher" to publisher(Seed.publishers.first { it.id == b.publisher }),
        "related_book" to if (deep) b.related?.let { book(bookOf(it)!!, u) } else null
    )

    /** One page of items with the paging meta the app reads (current_page, last_page, ...). */
    private fun page(items: List<Any>, page: Int, path: String, per: Int = 5): Map<String, Any> {
        val from = (page - 1) * per
        val data = items.drop(from).take(per)
        return mapOf("data" to data, "meta" to mapOf(
            "path" to baseUrl + path, "current_page" to page, "total" to items.size, "from" to if (data.isEmpty()) 0 else from + 1,
            "to" to if (data.isEmpty()) 0 else from + data.size, "last_page" to maxOf(1, (items.size + per - 1) / per), "per_page" to per
        ))
    }

    private fun all(items: List<Any>, path: String) = page(items, 1, path, maxOf(1, items.size))
    private fun books(list: List<SBook>, r: Req, path: String, paged: Boolean = true) =
        Res(200, list.map { book(it, r.user) }.let { if (paged) page(it, r.page, path) else all(it.take(10), path) })

    // ---- accounts ----
    private fun find(login: String) =
        if ('@' in login) accounts.firstOrNull { it.email.equals(login.trim(), true) }
        else accounts.firstOrNull { it.phone != null && digits(it.phone) == digits(login) }

    private fun create(username: String, email: String?, phone: String?, password: String) =
        Account(accounts.size + 1, username, email, phone, password).also { accounts += it }

    private fun signIn(a: Account): Res {
        val token = UUID.randomUUID().toString()
        tokens[token] = a
        return Res(200, mapOf("token" to token, "username" to a.username, "email" to (a.email ?: a.phone), "facebookId" to "", "error" to ""))
    }

    private fun login(r: Req, login: String): Res {
        val a = find(login) ?: return msg(404, "no such account")
        return when {
            a.password != r.s("password") -> msg(401, "wrong password")
            !a.confirmed -> msg(403, "phone not confirmed")
            else -> signIn(a)
        }
    }

    /** The stand-in SDKs hand the app "google:<email>" or "facebook:<email>". */
    private fun social(r: Req, provider: String): Res {
        val email = r.s("token").takeIf { it.startsWith("$provider:") && '@' in it }?.substringAfter(':')
            ?: return msg(401, "bad $provider token")
        val a = find(email) ?: create(email.substringBefore('@'), email, null, UUID.randomUUID().toString()).apply { confirmed = true }
        return signIn(a)
    }

    private fun sendCode(phone: String) {
        val code = "%06d".format(Random.nextInt(1_000_000))
        codes[digits(phone)] = code
        log("sms to $phone: your code is $code")
    }

    private fun checkCode(r: Req): Account? =
        find(r.s("phone"))?.takeIf { r.s("code").isNotEmpty() && codes[digits(r.s("phone"))] == r.s("code") }
            ?.also { codes.remove(digits(r.s("phone"))) }

    init {
        create("demo", "demo@example.com", "+998901234567", "demo1234").apply { confirmed = true; bought += 3 }

        route("POST", "auth/login/email") { login(it, it.s("email")) }
        route("POST", "auth/login/phone") { login(it, it.s("phone")) }
        route("POST", "auth/login/google") { social(it, "google") }
        route("POST", "auth/login/facebook") { social(it, "facebook") }
        route("POST", "auth/register/email") { r ->
            val email = r.s("email").trim()
            when {
                '@' !in email || r.s("password").isEmpty() || r.s("username").isBlank() -> msg(400, "invalid data")
                find(email) != null -> msg(409, "email taken")
                else -> {
                    create(r.s("username"), email, null, r.s("password")).confirmed = true
                    log("mail to $email: welcome, ${r.s("username")}, your account is confirmed")
                    msg(201, "registered")
                }
            }
        }
        route("POST", "auth/register/phone") { r ->
            val old = find(r.s("phone"))
            when {
                digits(r.s("phone")).length < 9 || r.s("password").isEmpty() -> msg(400, "invalid data")
                old != null && old.confirmed -> msg(409, "phone taken")
                else -> {
                    old?.apply { username = r.s("username"); password = r.s("password") }
                        ?: create(r.s("username"), null, r.s("phone"), r.s("password"))
                    sendCode(r.s("phone"))
                    msg(201, "code sent")
                }
            }
        }
        route("POST", "auth/register/phone/confirm") { r ->
            checkCode(r)?.let { it.confirmed = true; signIn(it) } ?: msg(422, "wrong code")
        }
        route("POST", "auth/password/email") { r ->
            val a = find(r.s("email")) ?: return@route msg(404, "no such account")
            a.password = "%08d".format(Random.nextInt(100_000_000))
            log("mail to ${a.email}: your new password is ${a.password}")
            ok("mail sent")
        }
        route("POST", "auth/password/phone") { r ->
            find(r.s("phone"))?.takeIf { it.confirmed }?.let { sendCode(r.s("phone")); ok("code sent") } ?: msg(404, "no such account")
        }
        route("POST", "auth/password/phone/confirm") { r -> checkCode(r)?.let { it.resetAllowed = true; ok() } ?: msg(422, "wrong code") }
        route("POST", "auth/password/new") { r ->
            val a = find(r.s("login")) ?: return@route msg(404, "no such account")
            if (!a.resetAllowed || r.s("password").isEmpty()) return@route msg(403, "confirm the code first")
            a.password = r.s("password")
            a.resetAllowed = false
            ok("password changed")
        }

        // ---- profile, payments, info ----
        route("GET", "balance", true) { Res(200, mapOf("amount" to it.u.balance, "user_id" to it.u.id)) }
        route("POST", "payments/payme", true) { r ->
            if (r.i("amount") <= 0) Res(400, mapOf("url" to "", "error" to "bad amount"))
            else Res(200, mapOf("url" to "${baseUrl}pay/payme?amount=${r.i("amount")}&user=${r.u.id}", "error" to ""))
        }
        route("POST", "payments/paypal", true) { r ->
            if (r.i("amount") <= 0) return@route Res(400, mapOf("url" to "", "error" to "bad amount"))
            val token = "EC-" + UUID.randomUUID().toString().replace("-", "").take(17).uppercase()
            paypal[token] = PayPalOrder(r.u, r.i("amount"))
            Res(200, mapOf("url" to "${baseUrl}pay/paypal?token=$token", "error" to ""))
        }
        route("GET", "payments/paypal/status", true) { r ->
            val order = paypal[r.s("token")] ?: return@route msg(404, "no such order")
            if (order.paid && !order.credited) { order.user.balance += order.amount; order.credited = true }
            Res(200, mapOf("status" to order.paid))
        }
        route("GET", "pay/payme") { html("Payme: ${it.i("amount") / 100} sum for account ${it.s("user")}") }
        route("GET", "pay/paypal") { r -> html("PayPal order ${r.s("token")}: ${paypal[r.s("token")]?.amount ?: 0} sum, waiting for payment") }
        route("GET", "pay/click/{id}") { html("Click: top-up for account ${it.s("id")}") }
        route("GET", "notifications") { r ->
            Res(200, page(Seed.news.sortedByDescending { it.date }.map {
                mapOf("id" to it.id, "title" to it.title, "img" to if (it.img) img("news-${it.id}") else null, "content" to it.content, "date" to it.date)
            }, r.page, "notifications"))
        }
        route("POST", "feedback") { r ->
            if (r.s("text").isBlank()) return@route msg(400, "empty feedback")
            feedback += "${r.user?.id ?: 0}: ${r.s("text")}"
            log("feedback from ${r.user?.username ?: "guest"}: ${r.s("text")}")
            ok("thank you")
        }
        route("GET", "info/about") { Res(200, mapOf("data" to (Seed.about[it.s("lang")] ?: Seed.about.getValue("uz")))) }
        route("GET", "info/help") { Res(200, mapOf("data" to (Seed.help[it.s("lang")] ?: Seed.help.getValue("uz")))) }
        route("GET", "images/{name}") { Res(200, Files.png(it.s("name").removeSuffix(".png")), "image/png") }

        // ---- store front and lists ----
        route("GET", "front/books/pinned") { books(Seed.books.filter { b -> b.pinned }, it, "front/books/pinned", false) }
        route("GET", "front/books/fresh") { books(Seed.books.sortedByDescending { b -> b.id }.take(6), it, "front/books/fresh", false) }
        route("GET", "front/books/top-month") {
            books(Seed.books.sortedWith(compareByDescending<SBook> { b -> sales(b) }.thenByDescending { b -> rating(b) }).take(6), it, "front/books/top-month", false)
        }
        route("GET", "front/books/random") { books(Seed.books.shuffled().take(6), it, "front/books/random", false) }
        route("GET", "front/authors") { Res(200, all(Seed.authors.map(::author), "front/authors")) }
        route("GET", "front/genres") { Res(200, all(Seed.genres.map(::genre), "front/genres")) }
        route("GET", "search") { r ->
            val key = r.s("key").trim()
            val authors = Seed.authors.filter { it.name.contains(key, true) }
            val found = Seed.books.filter { b -> b.title.contains(key, true) || authors.any { it.id in b.authors } }
            Res(200, mapOf("books" to all(found.map { book(it, r.user) }, "search"), "authors" to authors.map(::author)))
        }
        route("GET", "authors") { r -> Res(200, page(Seed.authors.filter { it.name.contains(r.s("search").trim(), true) }.map(::author), r.page, "authors")) }
        route("GET", "collections") { r ->
            Res(200, page(Seed.collections.map { mapOf("id" to it.id, "name" to it.name, "books_count" to it.books.size) }, r.page, "collections"))
        }
        route("GET", "genres") { Res(200, page(Seed.genres.map(::genre), it.page, "genres")) }
        route("GET", "publishers") { Res(200, mapOf("data" to Seed.publishers.map(::publisher))) }
        route("GET", "authors/{id}") { r -> Seed.authors.firstOrNull { it.id == r.i("id") }?.let { Res(200, mapOf("data" to author(it))) } ?: msg(404, "no such author") }

        both("authors/{id}/books") { r -> books(booksOf(r.i("id")), r, "authors/${r.i("id")}/books") }
        both("collections/{id}/books") { r ->
            books(Seed.collections.firstOrNull { it.id == r.i("id") }?.books.orEmpty().mapNotNull(::bookOf), r, "collections/${r.i("id")}/books")
        }
        both("genres/{id}/books") { r -> books(Seed.books.filter { r.i("id") in it.genres }, r, "genres/${r.i("id")}/books") }
        both("publishers/{id}/books") { r -> books(Seed.books.filter { r.i("id") == it.publisher }, r, "publishers/${r.i("id")}/books") }
        both("books/new") { books(Seed.books.sortedByDescending { b -> b.id }, it, "books/new") }
        both("books/recommended") { r ->
            val liked = r.user?.let { u -> (u.bought + u.wishlist).flatMap { bookOf(it)!!.genres } }.orEmpty().toSet()
            val rest = Seed.books.filter { r.user == null || it.id !in r.u.bought }
            books(rest.sortedByDescending { b -> b.genres.count(liked::contains) * 10 + (if (b.pinned) 5 else 0) + rating(b) }, r, "books/recommended", false)
        }
        val bySales = compareByDescending<SBook> { sales(it) }.thenByDescending { rating(it) }
        both("books/top-free") { books(Seed.books.filter { b -> b.price == 0 }.sortedWith(bySales), it, "books/top-free", false) }
        both("books/top-paid") { books(Seed.books.filter { b -> b.price > 0 }.sortedWith(bySales), it, "books/top-paid", false) }
        both("books/top-rated") { books(Seed.books.sortedByDescending { b -> rating(b) }, it, "books/top-rated", false) }
        route("GET", "wishlist", true) { r -> books(r.u.wishlist.reversed().mapNotNull(::bookOf), r, "wishlist") }
        route("GET", "library", true) { r -> Res(200, page(r.u.bought.reversed().mapNotNull(::bookOf).map { book(it, r.user) }, r.page, "library", 15)) }

        // ---- one book ----
        both("books/{id}") { r -> bookOf(r.i("id"))?.let { Res(200, mapOf("data" to book(it, r.user, true))) } ?: msg(404, "no such book") }
        route("POST", "wishlist/{id}", true) { r -> bookOf(r.i("id"))?.let { r.u.wishlist += it.id; ok("added") } ?: msg(404, "no such book") }
        route("DELETE", "wishlist/{id}", true) { r -> r.u.wishlist -= r.i("id"); ok("removed") }
        route("POST", "books/{id}/purchase", true) { r ->
            val b = bookOf(r.i("id")) ?: return@route msg(404, "no such book")
            when {
                b.id in r.u.bought -> ok("already purchased")
                r.u.balance < b.price -> msg(402, "not enough money")
                else -> { r.u.balance -= b.price; r.u.bought += b.id; ok("purchased") }
            }
        }
        route("POST", "books/{id}/rate", true) { r ->
            when {
                bookOf(r.i("id")) == null -> msg(404, "no such book")
                r.i("rating") !in 1..5 -> msg(400, "rating must be 1 to 5")
                else -> { r.u.rates[r.i("id")] = r.i("rating"); ok("rated") }
            }
        }
        route("GET", "books/{id}/download", true) { r ->
            val b = bookOf(r.i("id")) ?: return@route msg(404, "no such book")
            when {
                b.price > 0 && b.id !in r.u.bought -> msg(403, "not purchased")
                else -> { if (b.id !in r.u.bought) r.u.bought += b.id; Res(200, Files.epub(b), "application/epub+zip") }
            }
        }
    }
}

fun main(args: Array<String>) {
    BackendServer(args.firstOrNull()?.toInt() ?: 8080).start()
}
