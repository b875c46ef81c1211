package app.motion;

/**
 * Takes GyroMouse's relative pointer moves instead of the player.
 */
public interface MoveListener {
    void onMouseMove(byte x, byte y);
}
