/*
 * A checked exception that carries only a message; decodeBytes declares it.
 */
package unnamed;

public class FontException extends Exception {
    public FontException(String message) {
        super(message);
    }
}
