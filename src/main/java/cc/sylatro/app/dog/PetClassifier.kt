/*
 * Builds a PetClassifier only from a classifier profile whose exact shape checks out: a note, a
 * questions object holding dog_present, activity, mood and pet_box with fixed types, and
 * optionally a sound question. Every check fails by throwing AppletPackage.Bad, so parse either
 * returns a classifier or throws. The accepted profile is kept as a private copy.
 */
package cc.sylatro.app.dog

import cc.sylatro.app.applets.AppletPackage
import org.json.JSONObject

/**
 * The tracker's pet-attention classifier.
 * Parsing fails closed: one note and exactly these string fields.
 */
class PetClassifier private constructor(private val profile: JSONObject) {
    companion object {
        fun parse(profile: JSONObject): PetClassifier {
            val choices = mapOf(
                "dog_present" to "noul",
                "activity" to "choice",
                "mood" to "choice",
                "pet_box" to "box",
            )
            fun invalid(): Nothing =
                throw AppletPackage.Bad(
                    "Invalid processing.classifier: expected a note and the tracker's " +
                        "dog_present, activity, mood and pet_box questions.",
                )
            fun text(value: Any?): Boolean =
                value is String && value.isNotBlank() && value.length <= 1000
            val questions = profile.optJSONObject("questions") ?: invalid()
            // The profile may hold only note and questions, plus sound when present. Expected is
            // 2, or 3 with sound, so any extra key makes the length check fail.
            val expected = 2 + if (profile.has("sound")) 1 else 0
            if (profile.length() != expected || !text(profile.opt("note")) ||
                questions.length() != choices.size
            ) {
                invalid()
            }
            for ((field, type) in choices) {
                val question = questions.optJSONObject(field) ?: invalid()
                // Each question needs its fixed type string and non-blank instructions of at most
                // 1000 characters.
                if (question.opt("type") != type || !text(question.opt("instructions"))) {
                    invalid()
                }
                if (type == "choice") {
                    // A choice question needs a criterion for every fixed label.
                    val criteria = question.optJSONObject("criteria") ?: invalid()
                    val labels = if (field == "activity") {
                        DogJev.ACTIVITIES
                    } else {
                        DogJev.MOODS
                    }
                    // A choice question holds exactly type, instructions and criteria. Criteria
                    // must have one key per label, each with valid text, so with distinct labels
                    // its keys are exactly those labels.
                    if (question.length() != 3 || criteria.length() != labels.size ||
                        labels.any { !text(criteria.opt(it)) }
                    ) {
                        invalid()
                    }
                } else if (question.length() != 2) {
                    // The noul and box questions may hold only type and instructions.
                    invalid()
                }
            }
            if (profile.has("sound")) {
                val sound = profile.optJSONObject("sound") ?: invalid()
                val criteria = sound.optJSONObject("criteria") ?: invalid()
                if (sound.length() != 3 || sound.opt("type") != "choice" ||
                    !text(sound.opt("instructions")) || criteria.length() != DogAudio.SOUNDS.size ||
                    DogAudio.SOUNDS.any { !text(criteria.opt(it)) }
                ) {
                    throw AppletPackage.Bad("Invalid processing.classifier.sound question or criteria.")
                }
            }
            // Keeps a copy rebuilt from the text, so later edits to the caller's object do not
            // reach the classifier.
            return PetClassifier(JSONObject(profile.toString()))
        }
    }
}
