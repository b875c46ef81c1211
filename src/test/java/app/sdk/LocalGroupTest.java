package app.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pelvevik.autorun.host.AppTestRunner;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The device list shows each device under the first local group that holds it. */
@RunWith(AppTestRunner.class)
public class LocalGroupTest {

    private static LocalGroup group(String name, String... devices) {
        LocalGroup g = new LocalGroup(name);
        g.devices = devices.length == 0 ? null : Arrays.asList(devices);
        return g;
    }

    @Test
    public void firstGroupHoldingTheDeviceWins() {
        assertEquals("work", LocalGroup.findGroupName(
                Arrays.asList(group("empty"), group("work", "d1", "d2"), group("games", "d2")), "d2"));
        assertNull(LocalGroup.findGroupName(Arrays.asList(group("work", "d1")), "d9"));
        assertNull(LocalGroup.findGroupName(Collections.<LocalGroup>emptyList(), "d1"));
    }
}
