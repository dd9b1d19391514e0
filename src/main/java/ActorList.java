import java.util.Vector;

public final class ActorList {
    private static Vector actors = new Vector();

    static void addActor(Fighter actor) {
        actors.addElement(actor);
    }

    // Drops finished actors from the end of the list, stopping at the first one still active.
    static void removeInactive() {
        for (int i = actors.size() - 1;
             i >= 0;
                i--) {
            Fighter actor = (Fighter) actors.elementAt(i);
            // Elite actors, actors at zero hp and actors with a zero tick counter all count as
            // finished.
            if (!actor.elite && actor.hp > 0 && actor.getTickCounter() != 0)
                return;
            actors.removeElementAt(i);
        }
    }
}
