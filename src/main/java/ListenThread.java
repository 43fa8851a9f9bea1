import java.awt.Color;
import java.awt.TextField;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.Enumeration;

//A ListenThread is a java Thread that:
//  creates a TCP socket on a (local) port
//  wait for others machine TCP connection demands on that socket
//  ask for a ConnectThread for each new connection
//  close sockets and die on request
public class ListenThread extends Thread {

    private int port;
    private TextField edit;
    private boolean live = true;
    private ServerSocketChannel local_serversock;
    /**
     * Accepted connections are recorded here only so close_sockets_and_die can close them. A slot
     * is reused once its connection is closed.
     */
    private SocketChannel[] used_socks = new SocketChannel[10000];

public static final InetAddress getLocalHost()
        throws UnknownHostException {
    // - Check the getLocalHost(); it is usually * not *  the loop
    //back and life is simple
    // - Else: Enumerate all the netif and use the first non loopback,
    //non link-local one, falling back on the first "/fe80" one
    try {

        
        if ((InetAddress.getLocalHost().isLoopbackAddress()) ||
                (InetAddress.getLocalHost().toString().startsWith("/fe80"))
                ) {
                NetworkInterface iface = null;
                InetAddress ipv6addr = null;
                for (Enumeration ifaces = 
                         NetworkInterface.getNetworkInterfaces(); 
                     ifaces.hasMoreElements();) {
                    iface = (NetworkInterface) ifaces.nextElement();
                    InetAddress ip = null;
                    for (Enumeration ips = iface.getInetAddresses();
                         ips.hasMoreElements();) {
                        ip = (InetAddress) ips.nextElement();
                        // The first address that is neither loopback nor link-local wins. One
                        // whose text starts with "/fe80" is only kept as a fallback.
                        if (
                                (!ip.isLinkLocalAddress()) &&
                                (!ip.isLoopbackAddress())) {
                            if (ip.toString().startsWith("/fe80")) {
                                if (ipv6addr == null) {
                                    ipv6addr = ip;
                                }
                                continue;
                            }
                            return ip;
                        }
                    }
                }
                // If nothing better was found, the fallback order is the first "/fe80" address,
                // then getLocalHost itself.
                if (ipv6addr != null) {
                    return ipv6addr;
                } else
                { return InetAddress.getLocalHost();
                }
            } else {
            //Baseline: proxy on a peculiar IP
            return InetAddress.getLocalHost();
        }
    }
    
    catch(Exception e){
        //Baseline: proxy on a peculiar IP
        return InetAddress.getLocalHost();
    }
}

    public ListenThread (int port, TextField e) {
        edit = e;
        this.port = port;
        live = true;
    }
    /**
     * Closing the server socket makes the pending accept in run throw. That catch sleeps one
     * second, and by then live is normally false, so the loop ends.
     */
    public void close_sockets_and_die () {
        try {
            local_serversock.socket().close();
            local_serversock.close();
            // Closing open accepted connections makes their ConnectThreads fail on read or write
            // and exit.
            for (int i = 0; i < used_socks.length; i++) {
                if ((used_socks[i] != null) && (used_socks[i].isOpen()) && (used_socks[i].isConnected())) {
                    used_socks[i].close();
                }
            }


        } catch (Exception e){
        };
        live = false;
    }
    //run the thread  untill object end
    @Override
    public void run () {
        // While live, a failed bind or accept is retried about once a second.
        while (live) {
            try {
                InetAddress public_ip = ListenThread.getLocalHost();
                local_serversock = SelectorProvider.provider().openServerSocketChannel();
                local_serversock.socket().bind(new InetSocketAddress(public_ip, port));
                edit.setText(port + "    "+"LISTEN");
                edit.setBackground(Color.white);
                while (live) {
                    SocketChannel scs = local_serversock.accept();
                    //store the connection socket in a free entrance in used conn table
                    for (int i = 0; i < used_socks.length; i++) {
                        if ((used_socks[i] == null) || !used_socks[i].isOpen() || !used_socks[i].isConnected()) {
                            used_socks[i] = scs;
                            break;
                        }
                    }
                    ConnectThread cs = new ConnectThread(scs, edit);
                    cs.start();
                }

            } catch (Exception e) {
                // Any exception lands here, not only a port conflict.
                edit.setText(port + "    "+"ERROR: local port already in use");
                edit.setBackground(Color.red);
                try {
                    Thread.sleep(1000);
                    local_serversock.close();
                } catch (Exception e2) {}
            }
        }


    }
}
