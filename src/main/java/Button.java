import javax.microedition.lcdui.Graphics;

/**
 * A free-standing animated sprite for menus and the HUD. It plays the animation set of an actor
 * type (GameCanvas.animationSets[type]) the way Action does, but is not in the actor pool.
 */
final class Button {

    /** Screen position in 1/256 px, used by update(). */
    int x;
    int y;
    int type;
    int action = -1;
    boolean flipX;
    /** Set when the action's last step has ended; the animation then loops from step 0. */
    boolean finished;
    /** Number of steps in the current action. */
    int frameCount;
    LogoPart anim;
    private int step;
    private int frameIndex;
    private int hold;
    /** Ticks on the current step; negative holds the step. */
    private int timer;

    Button(int type, int action, boolean flipX) {
        this.type = type;
        this.flipX = flipX;
        anim = GameCanvas.animationSets[type];
        setAction(action, true);
    }

    /** As Action.setAction: asking again for the running action without force keeps it going. */
    void setAction(int action, boolean force) {
        if (action == this.action && !force) {
            return;
        }
        this.action = action;
        frameCount = anim.frameCounts[action];
        finished = false;
        setFrame(0, true);
    }

    /** Jumps to a step of the current action; with run false the step holds until setAction. */
    void setFrame(int step, boolean run) {
        this.step = step;
        int v = (anim.sequences[action][step << 1] << 8) + (anim.sequences[action][(step << 1) + 1] & 0xff);
        frameIndex = v >> 5;
        hold = v & 0x1f;
        timer = run ? 0 : -1;
    }

    /** Advances one tick and draws at (x >> 8, y >> 8). */
    void update() {
        if (timer >= 0 && ++timer >= hold) {
            if (step + 1 >= frameCount) {
                finished = true;
                setFrame(0, true);
            } else {
                setFrame(step + 1, true);
            }
        }
        draw(GameCanvas.screenGraphics, x >> 8, y >> 8);
    }

    /** Draws the current frame with its origin at pixel (x, y), without advancing. */
    void draw(Graphics g, int x, int y) {
        // The animation set draws through GameCanvas.screenGraphics, the graphics g comes from.
        anim.sheetIndex = LogoPart.values[type];
        anim.drawAnimFrame(0, frameIndex, x, y, flipX, false);
    }
}
