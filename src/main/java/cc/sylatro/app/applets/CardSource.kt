/*
 * Names what a card's connector store hands back for a (series, key) lookup. cardScope passes it
 * on as the capability a card's call owes, so it is plain text.
 */
package cc.sylatro.app.applets

/** What a connector store returns for one lookup. */
typealias CardSource = String
