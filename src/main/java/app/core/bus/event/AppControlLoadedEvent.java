package app.core.bus.event;

/**
 * EventBus event: the app control settings in AppConfig were loaded.
 */
public class AppControlLoadedEvent {
}
