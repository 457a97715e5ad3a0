/*
 * Checks CardActions.parse, which turns a card's raw JSON frame into a Call of method, path, query
 * and body. It also checks CardActions.match, which pairs a Call with one of three endpoint specs
 * and the values of its path placeholders. The refused helper runs both steps and returns the code
 * of the Refused that is thrown, so parse and match failures are checked the same way.
 */
package cc.sylatro.app.interact

import cc.sylatro.app.api.EndpointSpec
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class CardActionsTest {
    /**
     * Only the method, path and auth flag vary between specs; the group is always lights and the
     * other strings are empty.
     */
    private fun spec(method: String, path: String, auth: Boolean = true) =
        EndpointSpec(method, path, "lights", "", auth, example = "", returns = "")

    private val specs = listOf(spec("GET", "/guide", auth = false), spec("POST", "/flashlight"),
        spec("GET", "/devices/{id}/state"))

    private fun refused(raw: String?): String = assertThrows(CardActions.Refused::class.java) {
        CardActions.match(specs, CardActions.parse(raw))
    }.code

    @Test
    fun `a card's frame is parsed and matched to the endpoint it names`() {
        val call = CardActions.parse("""{"path": "flashlight/", "body": {"on": true}, "query": {"level": 2, "note": null}}""")
        // The frame names no method yet comes out as POST. The bare path flashlight/ becomes
        // /v1/flashlight, the query value 2 becomes "2" and null becomes "". call.body is reused
        // because two org.json objects don't compare equal by content, which is why the next line
        // checks the body on its own.
        assertEquals(CardActions.Call("POST", "/v1/flashlight", mapOf("level" to "2", "note" to ""), call.body), call)
        assertEquals(true, call.body.get("on"))
        assertEquals(specs[1] to emptyMap<String, String>(), CardActions.match(specs, call))
        val state = CardActions.match(specs, CardActions.parse("""{"path": "/v1/devices/lamp/state"}"""))
        // The {id} placeholder captures lamp, and a path that already starts with /v1/ is accepted
        // as is.
        assertEquals(specs[2] to mapOf("id" to "lamp"), state)
    }

    @Test
    fun `unavailable, unknown, oversized and loose frames are refused`() {
        // /guide is the one spec with auth false; a frame naming it is refused as not_available,
        // not matched.
        assertEquals("not_available", refused("""{"path": "/guide"}"""))
        assertEquals("not_found", refused("""{"method": "GET", "path": "/flashlight"}"""))
        // An empty segment where {id} sits doesn't match the placeholder, so no spec is found.
        assertEquals("not_found", refused("""{"path": "/devices//state"}"""))
        // A body string of 16400 characters is past the size allowed.
        assertEquals("request_too_big", refused("""{"path": "/flashlight", "body": {"t": "${"x".repeat(16400)}"}}"""))
        // Trailing data after the object, unquoted keys, a query inside path and a null frame each
        // give invalid_parameter.
        assertEquals("invalid_parameter", refused("""{"path": "/flashlight"} {}"""))
        assertEquals("invalid_parameter", refused("""{path: flashlight}"""))
        assertEquals("invalid_parameter", refused("""{"path": "/flashlight?on=1"}"""))
        assertEquals("invalid_parameter", refused(null))
    }
}
