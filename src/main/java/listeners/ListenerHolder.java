package listeners;

/** Holds the listener that values are delivered to. */
public class ListenerHolder {
    /**
     * Java leaves this null until something assigns a listener.
     */
    public Listener listener;

    public interface Listener {
        void deliver(int i, Object obj);
    }
}
