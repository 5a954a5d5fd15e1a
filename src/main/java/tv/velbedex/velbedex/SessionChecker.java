package tv.velbedex.velbedex;

/**
 * Tells a broadcast screen, stage by stage, whether it may work with the session: a broadcast
 * needs a logged-in user with a channel. A screen that was not ready on create has bound no views,
 * so its later stages are not ready either.
 */
public final class SessionChecker {

    public enum Stage {
        Create, Resume, Pause, Destroy
    }

    private final BroadcasterSession session;
    private boolean readyOnCreate;

    public SessionChecker(BroadcasterSession session) {
        this.session = session;
    }

    /**
     * Create: the session is ready; the answer is kept for the other stages. Resume: the screen was
     * created ready and the session still is. Pause and Destroy: the screen was created ready.
     */
    public boolean ready(Stage stage) {
        final boolean ready;
        switch (stage) {
            case Create:
                readyOnCreate = sessionReady();
                ready = readyOnCreate;
                break;
            case Resume:
                ready = readyOnCreate && sessionReady();
                break;
            default:
                ready = readyOnCreate;
                break;
        }
        return ready;
    }

    private boolean sessionReady() {
        return session.getSessionId() != null && session.getChannel().isPresent();
    }
}
