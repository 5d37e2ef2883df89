import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts a MIDlet of the suite in MicroEmulator, headless as org.microemu.app.Headless does, with
 * in-memory record stores and the properties of target/game.jad, then feeds it keys and reads
 * what it shows and stores. The JAD's servers point at the stand-in server from stubs/.
 */
public class Phone
{
    // Key codes as the emulator's default device sends them.
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public static final int STAND_IN_PORT = standIn();

    private static final List<Phone> started = new ArrayList<Phone>();

    public final List<String> platformRequests = new ArrayList<String>();
    // What the platform answers a request: true when the MIDlet must exit first.
    public boolean exitForRequests;
    private volatile boolean ended;
    public MIDlet midlet;
    private final Common emulator;

    /**
     * The JAD lines named in drop (by property name) are left out; lines in add are appended.
     */
    public Phone(String midletClass, List<String> drop, List<String> add, RecordStoreManager stores)
        throws Exception
    {
        File jad = File.createTempFile("game", ".jad");
        FileWriter out = new FileWriter(jad);

        for (String line : Files.readAllLines(Paths.get("target/game.jad")))
        {
            if (!drop.contains(line.substring(0, line.indexOf(':'))))
            {
                out.write(line.replace("localhost:8123", "localhost:" + STAND_IN_PORT) + "\n");
            }
        }
        for (String line : add)
        {
            out.write(line + "\n");
        }
        out.close();

        EmulatorContext context = new EmulatorContext()
        {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent()
            {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod()
            {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay()
            {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager()
            {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name)
            {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url)
            {
                platformRequests.add(url);
                return exitForRequests;
            }
        };
        // The emulator would start its launcher when the MIDlet ends; here that only marks the end.
        emulator = new Common(context)
        {
            protected void startLauncher(MIDletContext ending)
            {
                ended = true;
            }
        };
        emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system", midletClass,
            "--propertiesjad", jad.getPath())), new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true,
            false), J2SEDevice.class);
        if (stores != null)
        {
            emulator.setRecordStoreManager(stores);
        }
    }

    public Phone start()
    {
        emulator.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        started.add(this);
        return this;
    }

    /**
     * Ends every game loop still running, after a test, passed or failed.
     */
    public static void closeAll()
        throws Exception
    {
        for (Phone phone : started)
        {
            phone.close();
        }
        started.clear();
    }

    /**
     * App behind the licence check, not yet started, with a language stored and the JAD as shipped less the Server
     * property (the local high-score table), plus the given lines.
     */
    public static Phone app(String... add)
        throws Exception
    {
        return new Phone("LicensedApp", Arrays.asList("Server"), Arrays.asList(add), null).storeLanguage();
    }

    /**
     * Ends the game's loop the way its Exit does, so the next emulator runs alone.
     */
    public void close()
        throws Exception
    {
        Thread loop = (Thread)get(midlet, "thread");

        if (loop != null && loop.isAlive())
        {
            waitFor("the game", 10, () -> game() != null);
            set(game(), "quitRequested", Boolean.TRUE);
            waitFor("the game loop to end", 10, () -> !loop.isAlive());
        }
    }

    public boolean ended()
    {
        return ended;
    }

    /**
     * Fires the current screen's command with this label, as the emulator's soft key does.
     */
    public void command(String label)
        throws Exception
    {
        Displayable screen = current();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");

        commands.setAccessible(true);
        for (Object command : (List<?>)commands.invoke(screen))
        {
            if (((Command)command).getLabel().equals(label))
            {
                MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction((Command)command, screen);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen);
    }

    /**
     * Writes a save in the game's own format: settings on, the stages unlocked per episode, the
     * episodes unlocked and the current one, and the default high-score table.
     */
    public Phone save(int[] stages, int episodes, int episode)
        throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        out.writeBoolean(true);
        out.writeBoolean(true);
        out.writeBoolean(true);
        for (int stage : stages)
        {
            out.writeInt(stage);
        }
        out.writeInt(episodes);
        out.writeInt(episode);
        out.writeUTF("_______");
        out.writeInt(1);
        for (int i = 0; i < 10; i++)
        {
            out.writeUTF("NAME___");
            out.writeInt(1000 - i * 100);
        }
        RecordStore store = stores().openRecordStore("s", true);

        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
        return this;
    }

    /**
     * The game's save, read back: settings, the four episodes' stages, episodes, episode, last
     * name, upload count, then the table.
     */
    public DataInputStream saved()
        throws Exception
    {
        RecordStore store = stores().openRecordStore("s", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));

        store.closeRecordStore();
        return in;
    }

    public RecordStoreManager stores()
    {
        return emulator.getRecordStoreManager();
    }

    public Phone storeLanguage()
        throws Exception
    {
        RecordStore store = stores().openRecordStore("ixionlan", true);

        store.addRecord(new byte[1], 0, 1);
        store.closeRecordStore();
        return this;
    }

    public Displayable current()
    {
        return Display.getDisplay(midlet).getCurrent();
    }

    /**
     * Holds a key over two frames, as a finger does, and lets the game take it.
     */
    public void tap(int key)
        throws Exception
    {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
        frames(2);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
        frames(2);
    }

    /**
     * The colour the screen shows at x, y, as 0xRRGGBB.
     */
    public static int pixel(int x, int y)
        throws Exception
    {
        int[] rgb = new int[1];

        ((EmulatorContext)get(DeviceFactory.getDevice().getDeviceDisplay(), "context")).getDisplayComponent().getDisplayImage().getRGB(rgb, 0,
            1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    public void frames(int count)
        throws Exception
    {
        Thread.sleep(count * 80L);
    }

    public static void waitFor(String what, long seconds, Callable<Boolean> condition)
        throws Exception
    {
        long end = System.currentTimeMillis() + seconds * 1000;

        while (!condition.call())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * The running game, once the loading canvas has built it.
     */
    public Object game()
        throws Exception
    {
        Object canvas = get(midlet, "splash");

        return canvas == null ? null : get(canvas, "game");
    }

    /**
     * Waits until boot loading has reached the main menu and the menu takes keys.
     */
    public Phone menu()
        throws Exception
    {
        waitFor("the main menu", 30, () -> game() != null && state("loadStep") > 12);
        return this;
    }

    public int state(String name)
        throws Exception
    {
        return ((Integer)get(game(), name)).intValue();
    }

    public static Object get(Object owner, String name)
        throws Exception
    {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass())
        {
            try
            {
                Field field = type.getDeclaredField(name);

                field.setAccessible(true);
                return field.get(owner);
            }
            catch (NoSuchFieldException ex) {}
        }
        throw new NoSuchFieldException(name);
    }

    public static void set(Object owner, String name, Object value)
        throws Exception
    {
        Field field = owner.getClass().getDeclaredField(name);

        field.setAccessible(true);
        field.set(owner, value);
    }

    private static int standIn()
    {
        try
        {
            return StandInServer.start(0).getAddress().getPort();
        }
        catch (Exception ex)
        {
            throw new Error(ex);
        }
    }
}
