// Stand-in for the outside start-up SDK (yzcg), which is not available here. It shows no screens,
// no ads and makes no checks: once the MIDlet has been built and started it hands on to the game
// by calling the CL's onGS().
package yzcg;

import javax.microedition.midlet.MIDlet;

public final class Cgs {
    private Cgs() {
    }

    public static void cg(MIDlet midlet, final CL cl, int type, String name, boolean flag) {
        new Thread() {
            public void run() {
                // The host calls startApp() right after the constructor returns.
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }
                cl.onGS();
            }
        }.start();
    }
}
