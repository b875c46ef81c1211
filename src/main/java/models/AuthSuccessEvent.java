package models;

/**
 * EventBus event: a device authorisation was received or a transfer finished.
 */
public class AuthSuccessEvent {
}
