package models;

/**
 * EventBus event: an order was cancelled on its detail screen.
 */
public class OrderDetailCancelEvent {
}
