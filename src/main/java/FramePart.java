/**
 * One part record of a SpriteFrame. SpriteFrame.load skips the part data, so a part only counts:
 * AnimSprite.getPartCount reports how many a frame has (Fish uses it as a sprite's radius).
 */
public final class FramePart {
}
