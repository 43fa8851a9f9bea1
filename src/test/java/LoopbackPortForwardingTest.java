import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

//One test a use of the program, each through the program as its main joins it.
//Run inside stubs/network.sh, under Xvfb; the start test runs first, before any rule is changed.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoopbackPortForwardingTest {

    static InetAddress host;

    @BeforeClass
    public static void start() throws Exception {
        // The program runs in this JVM, so the tests read its static fields and frames directly.
        LoopbackPortForwarding.main(new String[0]);
        host = ListenThread.getLocalHost();
    }

    //the program as a user starts it, then "Stop and Quit" clicked: the child JVM of stop_and_quit
    public static void main(String[] args) throws Exception {
        LoopbackPortForwarding.main(args);
        click(Frame.getFrames()[0].getMenuBar().getMenu(0).getItem(0));
    }

    //fire the action of a button or menu item on the event thread, as a click does
    static void click(Object source) throws Exception {
        // dispatchEvent is declared separately for components and menu items, hence the two casts.
        EventQueue.invokeAndWait(() -> {
            ActionEvent event = new ActionEvent(source, ActionEvent.ACTION_PERFORMED, "click");
            if (source instanceof Button) {
                ((Button) source).dispatchEvent(event);
            } else {
                ((MenuItem) source).dispatchEvent(event);
            }
        });
    }

    //set the rule field and press "Forward listed ports"
    static void forward(String rule) throws Exception {
        LoopbackPortForwarding.rule.setText(rule);
        for (Component c : LoopbackPortForwarding.rule.getParent().getComponents()) {
            if (c instanceof Button && ((Button) c).getLabel().equals("Forward listed ports")) {
                click(c);
            }
        }
    }

    //wait until row i reads text on color, then check it
    static void await_row(int i, String text, Color color) throws Exception {
        TextField row = LoopbackPortForwarding.fields[i];
        // Rows change from other threads, so poll for up to 10 s. On timeout the assertions report
        // the last text and colour.
        long deadline = System.currentTimeMillis() + 10000;
        while (!(row.getText().equals(text) && row.getBackground().equals(color))
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(text, row.getText());
        assertEquals(color, row.getBackground());
    }

    interface Service {
        void serve(Socket s) throws Exception;
    }

    //a service of the test on 127.0.0.1:port, for one connection
    static ServerSocket local_service(int port, Service service) throws Exception {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            // Accepts one connection. Errors are dropped because the service ends when the peer
            // closes or resets.
            try (Socket s = server.accept()) {
                service.serve(s);
            } catch (Exception e) {
            }
        }).start();
        return server;
    }

    @Test
    public void a_start_forwards_the_preset_ports() throws Exception {
        assertFalse(host.isLoopbackAddress());
        assertEquals(host.toString(), Frame.getFrames()[0].getTitle());
        int[] ports = {3000, 3002, 3005, 3006, 3007, 3008, 3010};
        for (int i = 0; i < ports.length; i++) {
            await_row(i, ports[i] + "    LISTEN", Color.white);
        }
        assertNull(LoopbackPortForwarding.fields[ports.length]);
    }

    @Test
    public void forward_listed_ports_replaces_the_rows() throws Exception {
        forward("4000");
        await_row(0, "4000    LISTEN", Color.white);
        // "4003:4005" gives 4003, 4004 and 4005. The reversed "4009:4007" gives no port.
        forward("4001,4003:4005,4009:4007");
        int[] ports = {4001, 4003, 4004, 4005};
        for (int i = 0; i < ports.length; i++) {
            await_row(i, ports[i] + "    LISTEN", Color.white);
        }
        assertNull(LoopbackPortForwarding.fields[ports.length]);
        //label, rule field, button and the four rows
        assertEquals(3 + ports.length, LoopbackPortForwarding.rule.getParent().getComponentCount());
        try (Socket s = new Socket(host, 4000)) {
            fail("4000 still accepts connections");
        } catch (ConnectException e) {
        }
        forward("");
        assertNull(LoopbackPortForwarding.fields[0]);
    }

    @Test
    public void forward_a_connection() throws Exception {
        try (ServerSocket server = local_service(4100, s -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
            PrintWriter out = new PrintWriter(s.getOutputStream(), true);
            for (String line; (line = in.readLine()) != null;) {
                out.println("answer " + line);
            }
        })) {
            forward("4100");
            await_row(0, "4100    LISTEN", Color.white);
            try (Socket client = new Socket(host, 4100)) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                PrintWriter out = new PrintWriter(client.getOutputStream(), true);
                out.println("one");
                assertEquals("answer one", in.readLine());
                out.println("two");
                assertEquals("answer two", in.readLine());
                await_row(0, "4100    CONNECTED", Color.green);
            }
            await_row(0, "4100    LISTEN", Color.white);
        }
    }

    @Test
    public void forward_a_connection_reset_by_the_client() throws Exception {
        CountDownLatch local_closed = new CountDownLatch(1);
        try (ServerSocket server = local_service(4104, s -> {
            while (s.getInputStream().read() != -1) {
            }
            local_closed.countDown();
        })) {
            forward("4104");
            await_row(0, "4104    LISTEN", Color.white);
            Socket client = new Socket(host, 4104);
            await_row(0, "4104    CONNECTED", Color.green);
            // A linger of zero makes close send a reset instead of a normal end. The local service
            // counts down only on a clean end of stream, so the program must still close the local
            // side in order.
            client.setSoLinger(true, 0);
            client.close();
            await_row(0, "4104    LISTEN", Color.white);
            assertTrue("local connection left open", local_closed.await(10, TimeUnit.SECONDS));
        }
    }

    @Test
    public void forward_a_connection_to_a_slow_client() throws Exception {
        // 16 << 20 is 16 MiB, and seed 7 makes the data repeatable. The 2 s sleep lets the
        // program's buffers fill before the client reads, so no byte may be lost under
        // back-pressure.
        byte[] sent = new byte[16 << 20];
        new Random(7).nextBytes(sent);
        try (ServerSocket server = local_service(4101, s -> s.getOutputStream().write(sent))) {
            forward("4101");
            await_row(0, "4101    LISTEN", Color.white);
            try (Socket client = new Socket(host, 4101)) {
                Thread.sleep(2000);
                DataInputStream in = new DataInputStream(client.getInputStream());
                byte[] received = new byte[sent.length];
                in.readFully(received);
                assertArrayEquals(sent, received);
                // End of stream proves the program closes the client once the local side has
                // finished.
                assertEquals(-1, in.read());
            }
        }
    }

    @Test
    public void no_local_service() throws Exception {
        forward("4102");
        await_row(0, "4102    LISTEN", Color.white);
        try (Socket client = new Socket(host, 4102)) {
            await_row(0, "4102    127.0.0.1:4102 not ready (no one listening)", Color.orange);
            client.setSoTimeout(10000);
            assertEquals(-1, client.getInputStream().read());
        }
    }

    @Test
    public void port_taken_then_freed() throws Exception {
        ServerSocket other = new ServerSocket();
        other.bind(new InetSocketAddress(host, 4103));
        forward("4103");
        await_row(0, "4103    ERROR: local port already in use", Color.red);
        //each retry opens a new socket: it must not stay open
        Thread.sleep(500);
        // The 500 ms wait lets the first retries settle. Over the next 3 s the count of open
        // descriptors in /proc/self/fd (Linux only) must not grow.
        int open_files = new File("/proc/self/fd").list().length;
        Thread.sleep(3000);
        assertEquals(open_files, new File("/proc/self/fd").list().length);
        other.close();
        // Once the port is free, a retry must succeed without pressing the button again.
        await_row(0, "4103    LISTEN", Color.white);
    }

    @Test
    public void stop_and_quit() throws Exception {
        // A child JVM with the same class path runs main above. It must exit with 0.
        Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "LoopbackPortForwardingTest").inheritIO().start();
        assertTrue("no exit within 10 s", child.waitFor(10, TimeUnit.SECONDS));
        assertEquals(0, child.exitValue());
    }
}
