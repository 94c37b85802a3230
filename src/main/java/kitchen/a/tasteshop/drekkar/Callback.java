package kitchen.a.tasteshop.drekkar;

/**
 * Handles one message the page sends over the JS bridge: its name and its data (the JSON text).
 */
public interface Callback {
    void run(String name, Object args);
}
