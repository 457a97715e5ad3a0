/*
 * Holds the labels the pet tracker's activity and mood questions choose from. A classifier profile
 * must give a criterion for each of them.
 */
package cc.sylatro.app.dog

/** The pet tracker's picture labels. */
object DogJev {
    val ACTIVITIES = listOf("sleeping", "resting", "playing", "eating", "licking", "scratching")
    val MOODS = listOf("calm", "alert", "playful", "anxious")
}
