package events;

/** Asks the screens to show their help tooltips now. */
public class MessageEvent {
}
