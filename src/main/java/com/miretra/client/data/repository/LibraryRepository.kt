package com.miretra.client.data.repository

import androidx.lifecycle.LiveData
import com.miretra.client.data.local.database.AppDatabase
import com.miretra.client.data.local.database.dao.LibraryDao
import com.miretra.client.data.local.database.entity.LibraryEntity
import com.miretra.client.data.local.preference.PreferenceData
import com.miretra.client.data.remote.ApiService
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * The signed-in login's library rows; writes run on the io scheduler, since Room forbids them on
 * the main thread.
 */
class LibraryRepository(
    private val apiService: ApiService,
    private val preferenceData: PreferenceData,
    database: AppDatabase
) {
    private val libraryDao: LibraryDao = database.libraryDao()

    private fun write(action: () -> Unit) {
        Completable.fromAction(action).subscribeOn(Schedulers.io()).subscribe()
    }

    fun loadAllBooks(): LiveData<List<LibraryEntity>> = libraryDao.loadAllBooks(preferenceData.login)

    fun loadLastReadBook(): LiveData<LibraryEntity> = libraryDao.loadLastReadBook(preferenceData.login)

    fun isAvailableBook(bookId: Int): LiveData<LibraryEntity> =
        libraryDao.isAvailableBook(preferenceData.login, bookId)

    fun insert(book: LibraryEntity) = write { libraryDao.insert(book) }

    fun update(book: LibraryEntity) = write { libraryDao.update(book) }

    fun delete(book: LibraryEntity) = write { libraryDao.delete(book) }

    /**
     * Takes the book off the downloaded shelf; the row stays.
     */
    fun hide(book: LibraryEntity) {
        book.is_downloaded = false
        update(book)
    }

    /**
     * Stores one page of the user's bought books as library rows (rows already there are kept).
     * The completion gets null on success, else the error text.
     */
    fun loadBooks(page: Int, completion: (String?) -> Unit): Disposable {
        val login = preferenceData.login
        return apiService.getPurchasedBooks(page)
            .subscribeOn(Schedulers.io())
            .map { response ->
                val books = response.body()?.data
                if (!response.isSuccessful || books == null) return@map "Cannot load library"
                for (book in books) {
                    libraryDao.insert(
                        LibraryEntity(login, book.id, book.title, book.thumbnail, null, book.authors, book.price, false, -1, null)
                    )
                }
                ""
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ completion(it.ifEmpty { null }) }, { completion(it.message ?: "Unknown error") })
    }
}
