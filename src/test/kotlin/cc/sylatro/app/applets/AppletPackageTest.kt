package cc.sylatro.app.applets

import cc.sylatro.app.dog.DogAudio
import cc.sylatro.app.dog.DogJev
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class AppletPackageTest {
    private fun criteria(labels: List<String>) = JSONObject().apply { labels.forEach { put(it, "When the pet is $it.") } }

    private fun choice(labels: List<String>) =
        JSONObject().put("type", "choice").put("instructions", "Pick one.").put("criteria", criteria(labels))

    private fun petMonitor(classifier: JSONObject) = JSONObject("""{"format": "sylatro-template/1",
        "id": "pet-monitor", "version": "1.0.0", "kind": "applet", "name": "Pet monitor", "summary": "Watches the dog.",
        "runtime": {"adapter": "android.dog.v1", "supports_dynamic_execution": false},
        "config_schema": {"type": "object", "properties": {}, "required": [], "additionalProperties": false},
        "defaults": {}, "permissions": {"automatic_grants": false, "required": ["camera"]}}""")
        .put("processing", JSONObject().put("classifier", classifier))

    private fun classifier() = JSONObject().put("note", "Counts what the dog does.")
        .put("questions", JSONObject()
            .put("dog_present", JSONObject().put("type", "noul").put("instructions", "Is a dog visible?"))
            .put("activity", choice(DogJev.ACTIVITIES))
            .put("mood", choice(DogJev.MOODS))
            .put("pet_box", JSONObject().put("type", "box").put("instructions", "Box the dog.")))
        .put("sound", choice(DogAudio.SOUNDS))

    @Test
    fun `a pet monitor needs a classifier criterion for every label`() {
        val plan = AppletPackage.check(petMonitor(classifier())).let { AppletPackage.compile(it, AppletPackage.fill(it, null)) }
        assertEquals(setOf("camera"), AppletPackage.derived(plan, { _, _ -> emptySet() }, { null }, { emptySet() }))
        val noEating = classifier().apply { getJSONObject("questions").getJSONObject("activity").getJSONObject("criteria").remove("eating") }
        assertThrows(AppletPackage.Bad::class.java) { AppletPackage.check(petMonitor(noEating)) }
        val noHowling = classifier().apply { getJSONObject("sound").getJSONObject("criteria").remove("howling") }
        assertEquals("Invalid processing.classifier.sound question or criteria.",
            assertThrows(AppletPackage.Bad::class.java) { AppletPackage.check(petMonitor(noHowling)) }.message)
    }
}
