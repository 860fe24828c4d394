package radio.listeners;

/** The text a value seek view shows for its position. */
public interface TextValueChanger {
    String formatValue(int value);
}
