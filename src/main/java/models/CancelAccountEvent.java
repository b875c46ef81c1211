package models;

/**
 * EventBus event: the account was cancelled on the server.
 */
public class CancelAccountEvent {
}
