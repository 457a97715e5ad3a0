/*
 * Holds the labels the pet tracker's sound question chooses from. A classifier profile with a
 * sound question must give a criterion for each of them.
 */
package cc.sylatro.app.dog

/** The pet tracker's sound labels. */
object DogAudio {
    val SOUNDS = listOf("quiet", "barking", "whining", "howling")
}
