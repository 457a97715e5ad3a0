/*
 * Adapts a CardPieces receiver so its bad can be passed wherever a (String) -> Nothing function is
 * expected.
 */
package cc.sylatro.app.interact

/** A reference to [CardPieces.bad] as a one-argument function. */
internal class CardPiecesBadReference(val receiver: CardPieces) : (String) -> Nothing {

    override operator fun invoke(message: String): Nothing = receiver.bad(message)
}
