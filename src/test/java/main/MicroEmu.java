package main;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Boots MicroEmulator 2.0.4's default device (176x220) in the test JVM with no window, as
 * org.microemu.app.Headless does but without its own classloader, so the tests and the game
 * share the same classes. Must run before GameView is touched (its static init asks for fonts).
 */
final class MicroEmu {
  private static Common common;

  private MicroEmu() {}

  /** Boots once per JVM; later calls return the same emulator. */
  static synchronized Common start() {
    // Boots only once per JVM; synchronized so that two threads cannot both see null and boot
    // twice.
    if (common != null) return common;
    EmulatorContext context = new EmulatorContext() {
      private final DisplayComponent displayComponent = new NoUiDisplayComponent();
      private final InputMethod inputMethod = new J2SEInputMethod();
      private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
      private final FontManager fontManager = new J2SEFontManager();
      public DisplayComponent getDisplayComponent() { return displayComponent; }
      public InputMethod getDeviceInputMethod() { return inputMethod; }
      public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
      public FontManager getDeviceFontManager() { return fontManager; }
      // Resources are looked up through this class, so absolute names such as "/s1" are found on
      // the test classpath.
      public InputStream getResourceAsStream(String name) { return MicroEmu.class.getResourceAsStream(name); }
      // No URL is ever opened; every platform request reports failure.
      public boolean platformRequest(String url) { return false; }
    };
    common = new Common(context);
    common.setRecordStoreManager(new MemoryRecordStoreManager());
    // Copied into an ArrayList, which, unlike the fixed-size Arrays.asList view, lets the callee
    // remove entries.
    common.initParams(new ArrayList<String>(Arrays.asList("--quiet")),
        new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
    return common;
  }

  /** A fresh, empty in-memory record store for the next test. */
  static void freshRecordStores() {
    RecordStoreManager rms = new MemoryRecordStoreManager();
    // start() boots the emulator if it has not booted yet, so common is set before the next line
    // uses it.
    rms.init(start());
    common.setRecordStoreManager(rms);
  }

  /** A MIDlet made current for every thread, as Common.startMidlet does. */
  static <T extends MIDlet> T newMIDlet(Class<T> type) throws Exception {
    // Cleared both before and after construction, so the MIDlet cannot inherit a thread context
    // left by an earlier test or set by its own constructor.
    MIDletBridge.setThreadMIDletContext(null);
    T midlet = type.newInstance();
    MIDletBridge.setThreadMIDletContext(null);
    MIDletBridge.setCurrentMIDlet(midlet);
    return midlet;
  }
}
