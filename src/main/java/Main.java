/*
 * Starts the game as a MIDlet through yzcg.Cgs: the no-argument constructor passes itself to
 * Cgs.cg, and onGS runs cgconstart then cgappstart, which record the MIDlet and show a single
 * GameCanvas created on first use. cgpau and cgdes stop the music, and cgdes also signals the game
 * loop to quit before the MIDlet is destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import yzcg.CL;
import yzcg.Cgs;

public class Main extends MIDlet implements CL {
    public static Main m_midlet = null;
    public static GameCanvas m_game = null;

    public Main() {
        Cgs.cg(this, this, 8, "shadow", true);
    }

    public Main(int i) {
        m_midlet = this;
    }

    public void cgconstart() {
        m_midlet = this;
    }

    /**
     * m_midlet must already be set by cgconstart or the int constructor before the Display lookup;
     * the canvas and actor pool are built only on the first call.
     */
    public void cgappstart() {
        if (m_game == null) {
            m_game = new GameCanvas();
            m_game.initActorPool();
        }
        Display.getDisplay(m_midlet).setCurrent(m_game);
    }

    public void cgpau() {
        if (m_game != null) {
            if(GameCanvas.screenId == 0x8)
                GameCanvas.changeScreen(0x9);
            GameCanvas.stopMusic();
        }
    }

    public static long key = 1834839927L;

    /**
     * Raises the quit flag and drops the canvas, then waits one second before notifyDestroyed.
     */
    public void cgdes(boolean unconditional) {
        if (m_game != null) {
            GameCanvas.quitRequested = true;
            GameCanvas.stopMusic();
            m_game = null;
        }
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
        notifyDestroyed();
    }

    /**
     * Vibrates for 500 ms only when shakeOn is set.
     */
    public static void setShake() {
        if (GameCanvas.shakeOn) {
            Display.getDisplay(m_midlet).vibrate(500);
        }
    }

    public void startApp() {
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // Stops the frame thread as well.
        GameCanvas.quitRequested = true;
        notifyDestroyed();
    }

    public void onGS() {
        cgconstart();
        cgappstart();
    }

    public void onEx() {
        destroyApp(false);
        notifyDestroyed();
    }
}
