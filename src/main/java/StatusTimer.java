/**
 * Countdown behind a HUD frame: while remaining is above 0 the alert icon blinks by that frame
 * (GameCanvas.statusTimers, 0 = player frame, 2 = target frame).
 */
final class StatusTimer {
    int remaining;
}
