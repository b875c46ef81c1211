package device.hardware.info;

/**
 * 设备标识, sent as devid. AppInitializer fills it at start.
 */
public class HardwareInfo {
    public static String imei = "";
}
