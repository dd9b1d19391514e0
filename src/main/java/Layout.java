/**
 * Screen layout shared by the camera and the actor drawing.
 */
final class Layout {
    // Height of the play area: the in-game HUD panel starts at y 243 of the 240x320 screen.
    static int viewHeight = 243;
}
