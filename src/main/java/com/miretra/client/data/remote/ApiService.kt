/*
 * Declares the backend's HTTP endpoints for Retrofit, from sign-in and payments through store
 * lists to per-book actions. Each returns a cold Observable of the whole Response, so the request
 * is sent on subscribe and a 4xx or 5xx status arrives as an ordinary value with a null body; only
 * network or conversion failures reach onError. Callers therefore check isSuccessful and body, as
 * LibraryRepository.loadBooks does. The Observable returns need the RxJava2 call adapter and the
 * bodies a converter, both registered in RetrofitClient.
 */
package com.miretra.client.data.remote

import com.miretra.client.data.model.AuthorInfoResponse
import com.miretra.client.data.model.AuthorsResponse
import com.miretra.client.data.model.BalanceResponse
import com.miretra.client.data.model.BookInfoResponse
import com.miretra.client.data.model.BooksResponse
import com.miretra.client.data.model.CollectionsResponse
import com.miretra.client.data.model.GenresResponse
import com.miretra.client.data.model.InfoResult
import com.miretra.client.data.model.LoginEmailRequest
import com.miretra.client.data.model.LoginPhoneRequest
import com.miretra.client.data.model.LoginResponse
import com.miretra.client.data.model.NotificationsResponse
import com.miretra.client.data.model.PaymentPaymeResponse
import com.miretra.client.data.model.PaymentStatusResponse
import com.miretra.client.data.model.PublishersResponse
import com.miretra.client.data.model.RegisterEmailRequest
import com.miretra.client.data.model.RegisterPhoneRequest
import com.miretra.client.data.model.RegisterResponse
import com.miretra.client.data.model.SearchResponse
import com.miretra.client.data.model.SimpleResponse
import io.reactivex.Observable
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Paths are relative to ApiUtils.BASE_URL. Paths under "guest/" serve signed-out users; the others
 * read the user from the Bearer token RetrofitClient adds.
 */
interface ApiService {

    // Account
    @POST("auth/login/email")
    fun loginWithEmail(@Body request: LoginEmailRequest): Observable<Response<LoginResponse>>

    /**
     * Like the email login, but with a LoginPhoneRequest as the JSON body.
     */
    @POST("auth/login/phone")
    fun loginWithPhone(@Body request: LoginPhoneRequest): Observable<Response<LoginResponse>>

    /**
     * Form-encoded rather than JSON: the body is token=<value>.
     */
    @FormUrlEncoded
    @POST("auth/login/google")
    fun loginWithGoogle(@Field("token") token: String): Observable<Response<LoginResponse>>

    @FormUrlEncoded
    @POST("auth/login/facebook")
    fun loginWithFacebook(@Field("token") token: String): Observable<Response<LoginResponse>>

    /**
     * Answered with only a message, not a LoginResponse as the login calls are.
     */
    @POST("auth/register/email")
    fun registerWithEmail(@Body request: RegisterEmailRequest): Observable<Response<RegisterResponse>>

    /**
     * Also answered with a message; confirmPhone, sent with the same phone and a code, is the call
     * that returns a LoginResponse.
     */
    @POST("auth/register/phone")
    fun registerWithPhone(@Body request: RegisterPhoneRequest): Observable<Response<RegisterResponse>>

    @FormUrlEncoded
    @POST("auth/register/phone/confirm")
    fun confirmPhone(@Field("phone") phone: String, @Field("code") code: String): Observable<Response<LoginResponse>>

    /**
     * The address goes as the form field email.
     */
    @FormUrlEncoded
    @POST("auth/password/email")
    fun forgotPasswordEmail(@Field("email") email: String): Observable<Response<SimpleResponse>>

    /**
     * Phone counterpart; the confirm path below then takes the phone and a code.
     */
    @FormUrlEncoded
    @POST("auth/password/phone")
    fun forgotPasswordPhone(@Field("phone") phone: String): Observable<Response<SimpleResponse>>

    /**
     * Same fields as confirmPhone, but answered with a message instead of a login.
     */
    @FormUrlEncoded
    @POST("auth/password/phone/confirm")
    fun confirmPhoneForPassword(@Field("phone") phone: String, @Field("code") code: String): Observable<Response<SimpleResponse>>

    /**
     * One login string plus the new password; no code is part of this request.
     */
    @FormUrlEncoded
    @POST("auth/password/new")
    fun newPassword(@Field("login") login: String, @Field("password") password: String): Observable<Response<SimpleResponse>>

    // Profile and payments
    @GET("balance")
    fun getBalance(): Observable<Response<BalanceResponse>>

    /**
     * amount is a Long sent as its decimal text, e.g. amount=5000.
     */
    @FormUrlEncoded
    @POST("payments/payme")
    fun getPaymeUrl(@Field("amount") amount: Long): Observable<Response<PaymentPaymeResponse>>

    /**
     * Also sends user_id, and is answered with the same PaymentPaymeResponse type as the Payme
     * call.
     */
    @FormUrlEncoded
    @POST("payments/paypal")
    fun paymentPayPal(@Field("amount") amount: Long, @Field("user_id") userId: Int): Observable<Response<PaymentPaymeResponse>>

    /**
     * Query string, e.g. payments/paypal/status?token=abc.
     */
    @GET("payments/paypal/status")
    fun getPayPalStatus(@Query("token") token: String): Observable<Response<PaymentStatusResponse>>

    /**
     * page goes in the query, e.g. notifications?page=2.
     */
    @GET("notifications")
    fun getNotifications(@Query("page") page: Int): Observable<Response<NotificationsResponse>>

    /**
     * The Kotlin parameter feedback is posted under the wire name text.
     */
    @FormUrlEncoded
    @POST("feedback")
    fun sendFeedback(@Field("text") feedback: String): Observable<Response<SimpleResponse>>

    /**
     * language is sent as the lang query parameter.
     */
    @GET("info/about")
    fun getAbout(@Query("lang") language: String): Observable<Response<InfoResult>>

    @GET("info/help")
    fun getHelp(@Query("lang") language: String): Observable<Response<InfoResult>>

    // Store front
    @GET("front/books/pinned")
    fun getPinnedBooks(): Observable<Response<BooksResponse>>

    /**
     * The front/ lists take no page, so a later page can't be requested.
     */
    @GET("front/books/fresh")
    fun getFreshBooks(): Observable<Response<BooksResponse>>

    @GET("front/books/top-month")
    fun getTopMonthBooks(): Observable<Response<BooksResponse>>

    @GET("front/books/random")
    fun getRandomBooks(): Observable<Response<BooksResponse>>

    /**
     * Authors rather than books, still without a page.
     */
    @GET("front/authors")
    fun getAuthorsFront(): Observable<Response<AuthorsResponse>>

    @GET("front/genres")
    fun getGenresFront(): Observable<Response<GenresResponse>>

    /**
     * The SearchResponse pairs a books response with authors; SearchResult has constructors for a
     * Book and an Author.
     */
    @GET("search")
    fun search(@Query("key") key: String): Observable<Response<SearchResponse>>

    // Lists
    @GET("authors")
    fun getAllAuthors(@Query("search") searchKey: String, @Query("page") page: Int): Observable<Response<AuthorsResponse>>

    @GET("collections")
    fun getAllCollections(@Query("page") page: Int): Observable<Response<CollectionsResponse>>

    @GET("genres")
    fun getAllGenres(@Query("page") page: Int): Observable<Response<GenresResponse>>

    /**
     * Not paged; PublishersResponse.data is a List<Publisher>, the type
     * PublisherAdapter.updateData takes.
     */
    @GET("publishers")
    fun getAllPublishers(): Observable<Response<PublishersResponse>>

    /**
     * id fills the path, e.g. 7 gives authors/7; this returns the author's info, while
     * getAuthorBooks below pages through the books.
     */
    @GET("authors/{id}")
    fun getAuthor(@Path("id") id: Int): Observable<Response<AuthorInfoResponse>>

    // Book lists, user and guest
    @GET("authors/{id}/books")
    fun getAuthorBooks(@Path("id") id: Int, @Query("page") page: Int): Observable<Response<BooksResponse>>

    /**
     * Guest twin of getAuthorBooks with the same id and page.
     */
    @GET("guest/authors/{id}/books")
    fun getGuestAuthorBooks(@Path("id") id: Int, @Query("page") page: Int): Observable<Response<BooksResponse>>

    /**
     * id fills the path and page the query, e.g. collections/3/books?page=2.
     */
    @GET("collections/{id}/books")
    fun getCollectionBooks(@Path("id") id: Int, @Query("page") page: Int): Observable<Response<BooksResponse>>

    /**
     * Guest twin with the same arguments.
     */
    @GET("guest/collections/{id}/books")
    fun getGuestCollectionBooks(@Path("id") id: Int, @Query("page") page: Int): Observable<Response<BooksResponse>>

    @GET("genres/{id}/books")
    fun getGenreBooks(@Path("id") id: Int, @Query("page") page: Int): Observable<Response<BooksResponse>>

    @GET("guest/genres/{id}/books")
    fun getGuestGenreBooks(@Path("id") id: Int, @Query("page") page: Int): Observable<Response<BooksResponse>>

    @GET("publishers/{id}/books")
    fun getPublisherBooks(@Path("id") id: Int, @Query("page") page: Int): Observable<Response<BooksResponse>>

    @GET("guest/publishers/{id}/books")
    fun getGuestPublisherBooks(@Path("id") id: Int, @Query("page") page: Int): Observable<Response<BooksResponse>>

    @GET("books/new")
    fun getNewBooks(@Query("page") page: Int): Observable<Response<BooksResponse>>

    @GET("guest/books/new")
    fun getGuestNewBooks(@Query("page") page: Int): Observable<Response<BooksResponse>>

    /**
     * Not paged, like the other top and recommended lists.
     */
    @GET("books/recommended")
    fun getRecommendedBooks(): Observable<Response<BooksResponse>>

    /**
     * Guest twin, same BooksResponse.
     */
    @GET("guest/books/recommended")
    fun getGuestRecommendedBooks(): Observable<Response<BooksResponse>>

    @GET("books/top-free")
    fun getTopFreeBooks(): Observable<Response<BooksResponse>>

    @GET("guest/books/top-free")
    fun getGuestTopFreeBooks(): Observable<Response<BooksResponse>>

    @GET("books/top-paid")
    fun getTopPaidBooks(): Observable<Response<BooksResponse>>

    @GET("guest/books/top-paid")
    fun getGuestTopPaidBooks(): Observable<Response<BooksResponse>>

    @GET("books/top-rated")
    fun getTopRatedBooks(): Observable<Response<BooksResponse>>

    @GET("guest/books/top-rated")
    fun getGuestTopRatedBooks(): Observable<Response<BooksResponse>>

    /**
     * Paged; the POST and DELETE on wishlist/{id} below act on single entries.
     */
    @GET("wishlist")
    fun getWishlistBooks(@Query("page") page: Int): Observable<Response<BooksResponse>>

    /**
     * LibraryRepository.loadBooks calls this per page and inserts each returned book as a library
     * row for the stored login.
     */
    @GET("library")
    fun getPurchasedBooks(@Query("page") page: Int): Observable<Response<BooksResponse>>

    // One book
    @GET("books/{id}")
    fun getBook(@Path("id") id: Int): Observable<Response<BookInfoResponse>>

    /**
     * Guest twin of getBook, same BookInfoResponse.
     */
    @GET("guest/books/{id}")
    fun getGuestBook(@Path("id") id: Int): Observable<Response<BookInfoResponse>>

    /**
     * No body: the id in the path is all that is sent.
     */
    @POST("wishlist/{id}")
    fun addToWishlist(@Path("id") id: Int): Observable<Response<SimpleResponse>>

    /**
     * Same path as addToWishlist; only the HTTP method differs.
     */
    @DELETE("wishlist/{id}")
    fun deleteWishlist(@Path("id") id: Int): Observable<Response<SimpleResponse>>

    /**
     * No body; the answer carries only a message, not an updated balance or library.
     */
    @POST("books/{id}/purchase")
    fun purchaseBook(@Path("id") id: Int): Observable<Response<SimpleResponse>>

    /**
     * e.g. id 12 and rating 4 post rating=4 to books/12/rate.
     */
    @FormUrlEncoded
    @POST("books/{id}/rate")
    fun rateBook(@Path("id") id: Int, @Field("rating") rating: Int): Observable<Response<SimpleResponse>>
}
