/*
 * Passes string arrays between processes on the same machine over a loopback TCP socket on a fixed
 * port. listen binds the port and starts a thread that accepts connections forever, reads one
 * serialized String[] from each and hands it to the consumer. send connects, writes one array and
 * closes. Because the port is fixed, binding fails when another listener already holds it.
 */
package by.telvavan.dpu.util;

import by.telvavan.dpu.exception.ExceptionUtil;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.Consumer;

public class InterProcessCommunicationUtil {

    protected static final int PORT = 20156;

    public static void listen(final Consumer<String[]> consumer) throws Exception {
        // Bound to the loopback address only, with a backlog of 50 pending connections.
        final ServerSocket listener = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
        final Runnable runnable = () -> {
            while (true) {
                try (Socket socket = listener.accept();
                     ObjectInputStream ois = new ObjectInputStream(socket.getInputStream()) {
                         // only String[] is ever sent; refuse any other class from the socket
                         @Override
                         protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                             if (!String[].class.getName().equals(desc.getName())) {
                                 throw new InvalidClassException(desc.getName(), "Unexpected class");
                             }
                             return super.resolveClass(desc);
                         }
                     }) {
                    // Each connection carries exactly one array; the consumer runs on the listener
                    // thread, so a slow consumer delays the next accept.
                    consumer.accept((String[]) ois.readObject());
                } catch (IOException | ClassNotFoundException e) {
                    // The error is printed only when assertions are enabled, and the loop then
                    // goes on to the next connection.
                    assert ExceptionUtil.printStackTrace(e);
                }
            }
        };
        new Thread(runnable).start();
    }

    public static void send(final String[] args) {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), PORT);
             ObjectOutputStream oos = new ObjectOutputStream(socket.getOutputStream())) {
            oos.writeObject(args);
        } catch (IOException e) {
            // With no listener the connection is refused, and the error is printed only when
            // assertions are enabled.
            assert ExceptionUtil.printStackTrace(e);
        }
    }

}
