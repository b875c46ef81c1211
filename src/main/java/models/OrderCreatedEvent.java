package models;

/**
 * EventBus event: a one-key batch order was created.
 */
public class OrderCreatedEvent {
}
