import java.awt.Color;
import java.awt.TextField;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

//A ConnectThread is a java Thread that:
//  gets a request message coming input socket
//  decodes destination
//  opens output socket on same machine and destinated port
//  loops for ever
//    read data from input socket
//    writes data on output socket
//    read data from output socket
//    writes data on input socket
//    untill one side looses it socket
public class ConnectThread extends Thread {

    private SocketChannel remote_sockchan;
    private int port;
    private TextField edit;


    public ConnectThread(SocketChannel sckc,TextField e) {
        remote_sockchan = sckc;
        port = remote_sockchan.socket().getLocalPort();
        edit = e;
    }
    //run the thread until error or connection broken
    @Override
    public void run() {
        SocketChannel local_sockchan;
        try {
            // The loopback connect blocks. If nothing listens there, it throws to the outer catch,
            // which marks the field orange and closes the accepted connection.
            local_sockchan = SocketChannel.open(new InetSocketAddress("127.0.0.1", port));
            try {
                // Both channels are non-blocking so that a read with no data returns 0 instead of
                // stalling. This lets one thread alternate between both directions.
                local_sockchan.configureBlocking(false);
                remote_sockchan.configureBlocking(false);
                edit.setText(port + "    "+"CONNECTED");
                edit.setBackground(Color.green);
                // lecture ecrture
                ByteBuffer buff = null;
                int rl = 0;
                int rr = 0;
                while (true) {

                    // A fresh 4096-byte buffer is used each pass, so at most 4096 bytes move in
                    // each direction per loop turn.
                    buff = ByteBuffer.allocate(4096);
                    //read local_soch
                    if (local_sockchan.isOpen() && (rl = local_sockchan.read(buff)) != -1) {
                        buff.flip();
                        //write remote_soch
                        if (remote_sockchan.isOpen() && remote_sockchan.write(buff) != -1) {
                            //finish the write before the next read
                            while (buff.hasRemaining()) {
                                // A non-blocking write may take only part of the buffer. The
                                // thread retries every millisecond until the buffer is drained, so
                                // the bytes stay in order.
                                Thread.sleep(1);
                                remote_sockchan.write(buff);
                            }
                            buff = ByteBuffer.allocate(4096);
                            //read remote_soch
                            if (remote_sockchan.isOpen() && (rr = remote_sockchan.read(buff))!= -1) {

                                buff.flip();
                                //write local_soch
                                if (local_sockchan.isOpen() && local_sockchan.write(buff) != -1) {
                                    //finish the write before the next read
                                    while (buff.hasRemaining()) {
                                        Thread.sleep(1);
                                        local_sockchan.write(buff);
                                    }
                                    // The thread only idles for 100 ms when neither side had data
                                    // on this pass. Otherwise it loops again at once to keep
                                    // throughput up.
                                    if (rr == 0 && rl == 0) {
                                        Thread.sleep(100); //no data
                                    }

                                } else {
                                    break; //not local_sockchan
                                }

                            } else {
                                break; //not remote_sockchan
                            }

                        } else {
                            break; //not remote_sockchan
                        }
                    } else {
                        break; //not local_sockchan
                    }
                }
            } catch (Exception e) {
                System.err.println(e.toString());
            }
            // Both sides are closed whichever one ended, so each peer sees the connection end.
            if (local_sockchan.isOpen()) {
                local_sockchan.socket().close();
                local_sockchan.close();
            }
            if (remote_sockchan.isOpen()) {
                remote_sockchan.socket().close();
                remote_sockchan.close();
            }
            // The field is shared with the listener and with every other connection on this port.
            // Whichever connection finishes last sets the status.
            edit.setText(port +  "    "+"LISTEN");
            edit.setBackground(Color.white);


        } catch (Exception e) {
            edit.setText(port + "    "+"127.0.0.1:" + port + " not ready (no one listening)");
            edit.setBackground(Color.orange);
            try {
                remote_sockchan.close();
            } catch (Exception e2) {}
            return;
        }



    }
}
