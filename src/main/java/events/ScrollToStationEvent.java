package events;

/** Asks the station list to scroll to the current station. */
public class ScrollToStationEvent {
}
