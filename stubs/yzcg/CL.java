// Stand-in for the outside start-up SDK's callback interface (yzcg), which is not available here.
// It declares only the callbacks that Main implements.
package yzcg;

public interface CL {
    void cgconstart();

    void cgappstart();

    void cgpau();

    void cgdes(boolean unconditional);

    void onGS();

    void onEx();
}
