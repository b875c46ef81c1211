package models;

/**
 * EventBus event: the user asked to log out of this account.
 */
public class CancelAccountRequestEvent {
}
