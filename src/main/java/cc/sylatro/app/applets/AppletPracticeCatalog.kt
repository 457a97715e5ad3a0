/*
 * Reads the practice catalog that AppletPractices checks packages against. The catalog ships as the
 * resource /practice-catalog.json; get parses it afresh on each call, so no caller can change what
 * another one reads.
 */
package cc.sylatro.app.applets

import org.json.JSONObject

/** The practice catalog, version 1.0.0. */
object AppletPracticeCatalog {
    private val text: String by lazy {
        checkNotNull(AppletPracticeCatalog::class.java.getResourceAsStream("/practice-catalog.json"))
            .bufferedReader().use { it.readText() }
    }

    fun get(): JSONObject = JSONObject(text)
}
