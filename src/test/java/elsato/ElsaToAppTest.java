/*
 * Drives the whole application through its Swing window against DeviceStub, which answers NECID
 * and HICP on this machine for two Moxa and two Netbiter devices. The tests run in name order and
 * share the static stub, view and frame. The search in test2 fills the table that the
 * configuration tests select from, and each configuration test then checks the stub's stored
 * settings. Every read or change of Swing state goes through onEdt, and every wait for the program
 * goes through await, which polls on the event dispatch thread until a value appears.
 */
package elsato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.DeviceStub;

/**
 * What a user does, in order: the program started through ElsaToApp, the stand-in devices
 * answering on this machine, and each step started from the view's actions.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ElsaToAppTest
{
    /**
     * Kept for the whole class; its devices list holds each device's current settings, and
     * configuration tests read them by index in the order of the specs.
     */
    private static DeviceStub stub;
    private static ElsaToView view;
    private static JFrame frame;

    @BeforeClass
    public static void start() throws Exception
    {
        // Both Moxa devices take the password secret; the second Netbiter has an empty host name,
        // DHCP on and no password required, while the first requires one.
        stub = new DeviceStub(
            "moxa,00-11-22-00-00-01,127.0.0.11,255.0.0.0,127.0.0.1,moxa-one,127.0.0.53,127.0.0.54,false,secret",
            "moxa,00-11-22-00-00-02,127.0.0.12,255.0.0.0,127.0.0.1,moxa-two,127.0.0.53,127.0.0.54,false,secret",
            "netbiter,00-33-44-00-00-01,127.0.0.21,255.0.0.0,127.0.0.1,netbiter-one,127.0.0.53,127.0.0.54,false,admin,true",
            "netbiter,00-33-44-00-00-02,127.0.0.22,255.0.0.0,127.0.0.1,,127.0.0.53,127.0.0.54,true,admin,false");
        ElsaToApp.main(new String[0]);
        // launch creates and shows the window on the event dispatch thread, before this runs.
        onEdt(() -> null);
        frame = ElsaToApp.getApplication().getMainFrame();
        view = (ElsaToView) ElsaToApp.getApplication().getMainView();
    }

    @AfterClass
    public static void stop()
    {
        stub.close();
    }

    @Test
    public void test1StartOpensMainWindow() throws Exception
    {
        onEdt(() ->
        {
            assertTrue(frame.isShowing());
            assertEquals("ElsaTo", frame.getTitle());
            assertEquals("Search", ((AbstractButton) find(frame, "searchButton")).getText());
            assertTrue(find(frame, "searchButton").isEnabled());
            assertEquals("Properties", ((AbstractButton) find(frame, "propertiesButton")).getText());
            // Properties stays disabled until a table row is selected.
            assertFalse(find(frame, "propertiesButton").isEnabled());
            JTable table = (JTable) find(frame, "table");
            assertEquals(0, table.getRowCount());
            assertEquals(Arrays.asList("Mac Address", "Ip Address", "Host Name"), Arrays.asList(
                table.getColumnName(0), table.getColumnName(1), table.getColumnName(2)));
            // Each entry is a menu's text, a colon and its items' texts, as menus builds it.
            assertEquals(Arrays.asList("File: Scan Properties Exit", "Help: About"), menus(frame.getJMenuBar()));
            assertEquals("Ready", ((JLabel) find(frame, "statusMessageLabel")).getText());
            return null;
        });
    }

    @Test
    public void test2SearchListsDevices() throws Exception
    {
        // The socket count before the search is the baseline that the count after it must match.
        long sockets = openSockets();
        search();
        status("4 device(s) found.");
        // Both clients of the search close their sockets.
        assertEquals(sockets, openSockets());
        // The Moxa rows show null as host name because the search reply carries fields only up to
        // the IP; the second Netbiter's empty host name shows as nothing.
        assertEquals(Arrays.asList("00-11-22-00-00-01 127.0.0.11 null", "00-11-22-00-00-02 127.0.0.12 null",
            "00-33-44-00-00-01 127.0.0.21 netbiter-one", "00-33-44-00-00-02 127.0.0.22 "), rows());
        // The devices list follows the row order, so index 2 is the first Netbiter.
        NetbiterDevice netbiter = (NetbiterDevice) view.getDevices().get(2);
        assertEquals(1.1, netbiter.getProtocolVersion(), 0);
        assertEquals("NETBITER", netbiter.getFBType());
        assertEquals("2.0.1", netbiter.getVersion());
        assertTrue(netbiter.isAuthenticationRequired());
        assertFalse(((NetbiterDevice) view.getDevices().get(3)).isAuthenticationRequired());
        assertTrue(view.getDevices().get(3).isDhcp());
    }

    @Test
    public void test3ConfigureMoxaThroughNecid() throws Exception
    {
        configure("00-11-22-00-00-01", "127.0.0.31", "moxa-new", "secret");
        DeviceStub.Device device = stub.devices.get(0);
        // A search reply (opcode 129) carries no gateway or DNS 2, so the copy sends zeros for them.
        assertEquals("127.0.0.31 255.255.0.0 0.0.0.0 moxa-new 127.0.0.60 0.0.0.0 true", settings(device));
        assertTrue(rows().contains("00-11-22-00-00-01 127.0.0.31 moxa-new"));
    }

    @Test
    public void test4ConfigureNetbiterThroughHicp() throws Exception
    {
        configure("00-33-44-00-00-01", "127.0.0.41", "netbiter-new", "admin");
        DeviceStub.Device device = stub.devices.get(2);
        // Unlike the Moxa copy, the HICP search reply carries the gateway and DNS 2, so they are
        // sent back unchanged.
        assertEquals("127.0.0.41 255.255.0.0 127.0.0.1 netbiter-new 127.0.0.60 127.0.0.54 true", settings(device));
        assertTrue(rows().contains("00-33-44-00-00-01 127.0.0.41 netbiter-new"));
    }

    @Test
    public void test5WrongPasswordShowsErrorAndChangesNothing() throws Exception
    {
        AtomicReference<Object> message = new AtomicReference<>();
        Thread closer = new Thread(() ->
        {
            // A separate thread waits for the error dialog, keeps its message and presses OK on
            // the event dispatch thread, while configure runs on this one.
            JOptionPane pane = (JOptionPane) await(() -> findShowing(JOptionPane.class));
            message.set(pane.getMessage());
            SwingUtilities.invokeLater(() -> pane.setValue(JOptionPane.OK_OPTION));
        });
        closer.start();
        configure("00-11-22-00-00-02", "127.0.0.32", "moxa-bad", "wrong");
        // Waits at most ten seconds for the dialog thread; if it never saw a dialog the message
        // stays null and the next assertion fails.
        closer.join(10000);
        // The dialog shows the error code that DeviceStub answers a wrong password with.
        assertEquals(String.valueOf(DeviceStub.WRONG_PASSWORD), message.get());
        // The stored IP and the table row keep the values from before the apply.
        assertEquals("127.0.0.12", stub.devices.get(1).ip);
        assertTrue(rows().contains("00-11-22-00-00-02 127.0.0.12 null"));
    }

    @Test
    public void test6AboutShowsApplicationInfo() throws Exception
    {
        // Posted without waiting for it; the box is then found by polling all showing windows.
        SwingUtilities.invokeLater(() -> action("showAboutBox"));
        ElsaToAboutBox box = (ElsaToAboutBox) await(() -> findShowing(ElsaToAboutBox.class));
        onEdt(() ->
        {
            assertEquals("ElsaTo", ((JLabel) find(box, "appTitleLabel")).getText());
            assertEquals("1.0", ((JLabel) find(box, "appVersionLabel")).getText());
            assertEquals("ElsaTo", ((JLabel) find(box, "appVendorLabel")).getText());
            assertTrue(((JLabel) find(box, "appDescLabel")).getText().contains("Moxa and Netbiter devices"));
            ((AbstractButton) find(box, "closeButton")).doClick();
            return null;
        });
        // The close button must hide the box.
        assertFalse(box.isShowing());
    }

    /** Runs the search action and follows the buttons and status bar until it ends. */
    private static void search() throws Exception
    {
        onEdt(() -> action("searchForDevices"));
        // Search turning disabled means the search has begun, when Properties must be off and the
        // status must show the searching text; Search enabled again means it has ended.
        await(() -> view.isSearchEnabled() ? null : view);
        assertFalse(view.isPropertiesEnabled());
        status("Searching for devices...");
        await(() -> view.isSearchEnabled() ? view : null);
    }

    private static void status(String text)
    {
        // Polls the status label until it shows exactly this text.
        await(() -> text.equals(((JLabel) find(frame, "statusMessageLabel")).getText()) ? text : null);
    }

    /**
     * Selects the device's row, opens Properties, sets the IP, host name, mask, DNS 1 and DHCP,
     * and applies with the password; returns when the apply has ended.
     */
    private static void configure(String mac, String ip, String hostName, String password) throws Exception
    {
        // Searching first when the list is empty lets one configuration test run on its own.
        if (view.getDevices().isEmpty())
        {
            search();
        }
        List<String> rows = rows();
        // The index of the first row that starts with the MAC; get throws if no row has it.
        int row = rows.indexOf(rows.stream().filter(r -> r.startsWith(mac)).findFirst().get());
        onEdt(() ->
        {
            ((JTable) find(frame, "table")).setRowSelectionInterval(row, row);
            assertTrue(find(frame, "propertiesButton").isEnabled());
            return null;
        });
        // Posted without waiting, like the About box, and the properties box is found by polling.
        SwingUtilities.invokeLater(() -> action("showPropertiesBox"));
        ElsaToPropertiesBox box = (ElsaToPropertiesBox) await(() -> findShowing(ElsaToPropertiesBox.class));
        onEdt(() ->
        {
            // The box must show the selected device's MAC before its fields are set.
            assertEquals(mac, ((JTextComponent) find(box, "macAddressField")).getText());
            ((JTextComponent) find(box, "ipAddressField")).setText(ip);
            ((JTextComponent) find(box, "subnetMaskField")).setText("255.255.0.0");
            ((JTextComponent) find(box, "hostNameField")).setText(hostName);
            ((JTextComponent) find(box, "dns1Field")).setText("127.0.0.60");
            ((AbstractButton) find(box, "dhcpCheckBox")).setSelected(true);
            ((JTextComponent) find(box, "passwordField")).setText(password);
            ((AbstractButton) find(box, "applyButton")).doClick();
            return null;
        });
        // The apply task listens for replies until the client's timeout.
        Thread.sleep(Client.TIMEOUT + 1000);
        onEdt(() ->
        {
            ((AbstractButton) find(box, "closeButton")).doClick();
            return null;
        });
    }

    /** Counts this process's open sockets (Linux). */
    private static long openSockets() throws IOException
    {
        // Counts entries of /proc/self/fd whose link target begins with socket:, one for each open
        // socket descriptor.
        long sockets = 0;
        // The listing's own descriptor is closed by the time it is read, so it is no link any more.
        for (File fd : new File("/proc/self/fd").listFiles())
        {
            Path link = fd.toPath();
            sockets += Files.isSymbolicLink(link) && Files.readSymbolicLink(link).toString().startsWith("socket:") ? 1 : 0;
        }
        return sockets;
    }

    private static String settings(DeviceStub.Device d)
    {
        // Same order as the expected strings in the configuration tests: IP, mask, gateway, host,
        // DNS 1, DNS 2, DHCP.
        return String.join(" ", d.ip, d.mask, d.gateway, d.host, d.dns1, d.dns2, String.valueOf(d.dhcp));
    }

    private static List<String> rows() throws Exception
    {
        // Reads the table on the event dispatch thread and joins the three columns of each row
        // with spaces, so a null host name appears as null.
        return onEdt(() ->
        {
            JTable table = (JTable) find(frame, "table");
            List<String> rows = new ArrayList<>();
            for (int row = 0; row < table.getRowCount(); row++)
            {
                rows.add(table.getValueAt(row, 0) + " " + table.getValueAt(row, 1) + " " + table.getValueAt(row, 2));
            }
            return rows;
        });
    }

    private static List<String> menus(JMenuBar menuBar)
    {
        List<String> menus = new ArrayList<>();
        for (int i = 0; i < menuBar.getMenuCount(); i++)
        {
            JMenu menu = menuBar.getMenu(i);
            StringBuilder text = new StringBuilder(menu.getText() + ":");
            for (int j = 0; j < menu.getItemCount(); j++)
            {
                text.append(' ').append(menu.getItem(j).getText());
            }
            menus.add(text.toString());
        }
        return menus;
    }

    /**
     * Looks the action up by name in the view's action map and calls it directly with an event
     * from the frame; returning null lets it serve as a Callable for onEdt.
     */
    private static Object action(String name)
    {
        ElsaToApp.getApplication().getContext().getActionMap(view).get(name)
            .actionPerformed(new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, name));
        return null;
    }

    private static Component find(Container container, String name)
    {
        // Depth first; returns the first component, the container itself included, whose name
        // equals the given one, or null.
        return findIn(container, component -> name.equals(component.getName()));
    }

    private static Component findShowing(Class<?> type)
    {
        // Only showing windows count, and null is returned when none holds the type, which await
        // treats as not yet.
        for (Window window : Window.getWindows())
        {
            Component found = window.isShowing() ? findIn(window, type::isInstance) : null;
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    private static Component findIn(Component component, Predicate<Component> wanted)
    {
        if (wanted.test(component))
        {
            return component;
        }
        // A component that is not a container has no children, so the loop runs over an empty
        // array.
        for (Component child : component instanceof Container ? ((Container) component).getComponents() : new Component[0])
        {
            Component found = findIn(child, wanted);
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    private static <T> T onEdt(Callable<T> call) throws Exception
    {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // invokeAndWait would wrap the call's exception; catching it inside and rethrowing it here
        // keeps an assertion failure an AssertionError on the test thread.
        SwingUtilities.invokeAndWait(() ->
        {
            try
            {
                result.set(call.call());
            }
            catch (Throwable ex)
            {
                failure.set(ex);
            }
        });
        // Errors, assertion failures among them, are rethrown as they are; anything else caught is
        // rethrown as an Exception.
        if (failure.get() instanceof Error)
        {
            throw (Error) failure.get();
        }
        if (failure.get() != null)
        {
            throw (Exception) failure.get();
        }
        return result.get();
    }

    /** Polls until the call gives a value, for at most ten seconds. */
    private static <T> T await(Callable<T> call)
    {
        try
        {
            // 500 tries with 20 ms sleeps give about ten seconds plus the time the calls take; a
            // null value means not yet.
            for (int i = 0; i < 500; i++)
            {
                T value = onEdt(call);
                if (value != null)
                {
                    return value;
                }
                Thread.sleep(20);
            }
        }
        catch (Exception ex)
        {
            // A failure inside the call, or an interruption, fails the test at once instead of
            // being retried.
            throw new AssertionError(ex);
        }
        throw new AssertionError("timed out");
    }
}
