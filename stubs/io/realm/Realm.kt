// Stand-in for Realm, whose native library is built for Android's libc only: objects kept per class
// and found by the value of a named field, stored by each transaction in the app's files folder.
package io.realm

import android.content.Context
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

/** Base of the stored classes; their fields are saved by Java serialisation. */
open class RealmObject : Serializable

enum class Sort { ASCENDING, DESCENDING }

class Realm private constructor(private val file: File) {
    /** The objects a running transaction works on, written back when it ends. */
    private var written: HashMap<String, ArrayList<RealmObject>>? = null

    @Suppress("UNCHECKED_CAST")
    private fun load() = if (file.exists()) {
        ObjectInputStream(file.inputStream()).use { it.readObject() as HashMap<String, ArrayList<RealmObject>> }
    } else HashMap()

    @Suppress("UNCHECKED_CAST")
    private fun <T : RealmObject> objects(cls: Class<T>) =
        (written ?: load()).getOrPut(cls.name) { ArrayList() } as ArrayList<T>

    /**
     * Outside a transaction this returns copies read from the file, which later changes never
     * reach, whereas real Realm returns live objects.
     */
    fun <T : RealmObject> where(cls: Class<T>) = RealmQuery(objects(cls))

    fun <T : RealmObject> createObject(cls: Class<T>): T {
        checkNotNull(written) { "createObject outside a transaction" }
        return cls.getDeclaredConstructor().newInstance().also { objects(cls).add(it) }
    }

    fun executeTransaction(transaction: (Realm) -> Unit) {
        written = load()
        try {
            transaction(this)
            ObjectOutputStream(file.outputStream()).use { it.writeObject(written) }
        } finally {
            written = null
        }
    }

    /**
     * Releases nothing; the real close frees the instance, and using it afterwards throws.
     */
    fun close() {}

    companion object {
        private var folder: File? = null

        @JvmStatic
        fun init(context: Context) {
            folder = context.filesDir
        }

        @JvmStatic
        fun getDefaultInstance(): Realm {
            val dir = checkNotNull(folder) { "Call Realm.init(Context) before getDefaultInstance()" }
            return Realm(File(dir, "default.realm"))
        }
    }
}

class RealmQuery<T : RealmObject>(private var found: List<T>) {
    private fun T.field(name: String): Any? = javaClass.getDeclaredField(name).let { it.isAccessible = true; it.get(this) }

    fun equalTo(field: String, value: String) = apply { found = found.filter { it.field(field) == value } }

    fun greaterThan(field: String, value: Long) = apply { found = found.filter { it.field(field) as Long > value } }

    @Suppress("UNCHECKED_CAST")
    fun sort(field: String, order: Sort) = apply {
        found = found.sortedBy { it.field(field) as Comparable<Any> }
        if (order == Sort.DESCENDING) found = found.reversed()
    }

    fun findAll(): List<T> = found

    fun findFirst(): T? = found.firstOrNull()
}
