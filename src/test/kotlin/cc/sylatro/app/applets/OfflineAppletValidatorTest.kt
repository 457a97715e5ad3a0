/*
 * Runs OfflineAppletValidator on examples/applet.json in two ways and checks its output. First it
 * goes through main with standard output captured and parsed as a JSON report. Then it goes
 * through validatePackage with the permissions list cut short, which must throw
 * IllegalArgumentException naming the missing scopes.
 */
package cc.sylatro.app.applets

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class OfflineAppletValidatorTest {
    private val example = File("examples/applet.json").readText()

    @Test
    fun `main reports the example package valid with its required scopes`() {
        val out = ByteArrayOutputStream()
        val stdout = System.out
        // System.out is swapped for a buffer so that the report main prints can be parsed. The
        // finally block restores the real stream even if main throws, so later tests still print
        // normally.
        System.setOut(PrintStream(out, true))
        try {
            OfflineAppletValidator.main(arrayOf("examples/applet.json"))
        } finally {
            System.setOut(stdout)
        }
        val report = JSONObject(out.toString())
        assertTrue(report.getBoolean("valid"))
        assertEquals("ride-log", report.getString("id"))
        // The expected scopes are listed in alphabetical order, so the report must give them in
        // that order.
        assertEquals(listOf("interactions", "location", "sensors", "watches", "workflows"),
            report.getJSONArray("required_scopes").toList())
    }

    @Test
    fun `a package whose permissions miss a scope is refused`() {
        // The validator is built with a lambda that reads endpoints.json from the classpath; the
        // !! makes a missing resource fail loudly.
        val validator = OfflineAppletValidator {
            OfflineAppletValidator::class.java.getResourceAsStream("/endpoints.json")!!.bufferedReader().readText()
        }
        val source = JSONObject(example).apply {
            getJSONObject("permissions").put("required", listOf("watches", "location", "workflows"))
        }.toString()
        val refusal = assertThrows(IllegalArgumentException::class.java) { validator.validatePackage(source) }
        // Of the five required scopes, the three kept leave interactions and sensors, named in
        // that order in the message.
        assertEquals("Add to permissions.required: interactions, sensors", refusal.message)
    }
}
