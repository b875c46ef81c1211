package models;

/**
 * EventBus event: an order was cancelled.
 */
public class OrderCancelEvent {
}
