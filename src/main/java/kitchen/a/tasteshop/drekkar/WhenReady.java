package kitchen.a.tasteshop.drekkar;

/**
 * Runs once the bridge's bus is set up, to register the page's message handlers on it.
 */
public interface WhenReady {
    void run(EventBus bus);
}
