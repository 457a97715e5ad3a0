/*
 * Checks the wording helpers that turn settings into phrases used in flow summaries.
 * PowerRules.words takes a trigger and dwell seconds, SunTimes.words takes an event and a minute
 * offset, and AppletExport.words takes a share step's JSON.
 */
package cc.sylatro.app.power

import cc.sylatro.app.applets.AppletExport
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class RuleWordsTest {
    @Test
    fun `power rules are worded for each trigger and dwell`() {
        // A dwell of 0 means the change itself, so no duration is worded.
        assertEquals("When the phone comes off charge", PowerRules.words("unplugged", 0))
        // 90 seconds is worded as 2 minutes. 45 seconds stays in seconds and 600 becomes 10
        // minutes below.
        assertEquals("When the phone has been off charge for 2 minutes (a power cut)", PowerRules.words("unplugged", 90))
        assertEquals("When charging comes back after the phone was off charge", PowerRules.words("restored", 0))
        // restored with a dwell of 60 is worded as at least 1 minute off charge.
        assertEquals("When power comes back after at least 1 minute off charge", PowerRules.words("restored", 60))
        assertEquals("When the phone starts charging", PowerRules.words("plugged", 0))
        assertEquals("When the phone has been charging for 45 seconds", PowerRules.words("plugged", 45))
        assertEquals("When the phone has been charging for 10 minutes", PowerRules.words("plugged", 600))
    }

    @Test
    fun `sun rules are worded at, before and after`() {
        // An offset of 0 gives At, a negative offset gives before and a positive one gives after.
        assertEquals("At sunrise", SunTimes.words("sunrise", 0))
        assertEquals("30 minutes before sunset", SunTimes.words("sunset", -30))
        assertEquals("15 minutes after sunrise", SunTimes.words("sunrise", 15))
    }

    @Test
    fun `share steps are worded for csv and pdf`() {
        assertEquals("share \"Weekly rides\" as a CSV file (you choose where it goes)",
            AppletExport.words(JSONObject("""{"table": "rides", "as": "csv", "title": "Weekly rides"}""")))
        // A blank title falls back to the table name.
        assertEquals("share \"rides\" as a CSV file (you choose where it goes)",
            AppletExport.words(JSONObject("""{"table": "rides", "as": "csv", "title": " "}""")))
        // A pdf share is worded as unavailable rather than as an export.
        assertEquals("legacy PDF export unavailable (choose CSV or structured table data)",
            AppletExport.words(JSONObject("""{"table": "rides", "as": "pdf"}""")))
    }
}
