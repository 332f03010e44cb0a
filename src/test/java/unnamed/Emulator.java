package unnamed;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** Sets up MicroEmulator's own headless device (240x320) and in-memory record store, once per test run. */
public final class Emulator {
    private static Common common;

    private Emulator() {
    }

    public static synchronized Common start() throws Exception {
        if (common == null) {
            System.setProperty("java.awt.headless", "true");
            final Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            common = (Common) field.get(new Headless());
            final List<String> params = new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320"));
            common.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        }
        return common;
    }
}
