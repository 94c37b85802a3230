/*
 * Callback that readRows calls once per line, header included, with the 1-based line number.
 */
package kitchen.a.tasteshop.bluetooth.akota;

public interface LineListener {
    void onLineRead(int lineNumber);
}
