// A car on the road: the player's, the traffic, the cops and the targets.
final class Actor {
    // the track (the list of road segments) the car is on
    int track;

    // Draws the step of an animation that time has reached, 0 to duration; the last step once time is over.
    static void drawAnimated(Sprite sprite, int anim, int x, int y, int time, int duration) {
        int steps = sprite.getFrameCount(anim);
        sprite.drawAnimationFrame(GameCanvas.graphics, anim, Math.min(time * steps / duration, steps - 1), x, y, 0);
    }
}
