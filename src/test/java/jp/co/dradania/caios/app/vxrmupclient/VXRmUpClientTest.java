/*
 * Drives VXRmUpClient against a fake VXRmUpdate that listens on the client's data port on this
 * machine. The fake reads each command as an 8-byte header whose little-endian int at offset 4
 * gives the payload length, and checks that length against a fixed size per command. It answers in
 * the same header form, and a wrong length gets a failure with no data. Replies longer than 108
 * bytes are written in two parts 100 ms apart, so the client passes only if it keeps reading until
 * the length in the reply header is met.
 */
package jp.co.dradania.caios.app.vxrmupclient;

import static java.nio.ByteOrder.LITTLE_ENDIAN;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VXRmUpClientTest {

    /**
     * The %s fills the FileSize element; the test uses "1000" for a good file and an empty string
     * for one the client must reject.
     */
    private static final String VERSION_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<VersionInfo><VersionUp><OS><Name>OS image</Name><Version>40.1.2</Version>"
            + "<Date>2026/12/15</Date><FileName>40.1.2B3.pfu</FileName><FileSize>%s</FileSize>"
            + "</OS></VersionUp></VersionInfo>\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File versionXml(String fileSize) throws IOException {
        File file = tmp.newFile();
        Files.write(file.toPath(), String.format(VERSION_XML, fileSize).getBytes("UTF-8"));
        return file;
    }

    @Test
    public void setsVersionInfoAndReadsUpdateStatus() throws Exception {
        // The Service constructor binds the server socket and starts its thread, so it must be
        // created before the client connects in initVXRmUpdateClient.
        Service service = new Service();
        VXRmUpClient client = new VXRmUpClient();
        try {
            // the service answers a command only when the header gives its payload's length
            assertEquals(0, client.initVXRmUpdateClient("OSUpdateService"));
            assertEquals(VXRmUpClient.RUNNING_ON_NORMAL_OS, client.getRunningOS());

            // the status reply reaches the client in two pieces
            assertEquals(0, client.setVersionInfo(versionXml("1000").getPath(), false));
            assertEquals(1, client.getUpdateCount());
            assertEquals("OS", client.getUpdateTargetInfoList().get(0).tagName);

            assertEquals(-1, client.setVersionInfo(versionXml("").getPath(), false));
            assertEquals(0x0132, client.getErrorCode());
        } finally {
            // Closing the service first makes its blocked accept or readFully throw, which ends
            // its loop before the client shuts down.
            service.close();
            client.exitVXRmUpClient();
        }
    }

    /** VXRmUpdate's side on this machine: reads each command by its header and answers it. */
    private static final class Service extends Thread {
        private final ServerSocket server = new ServerSocket(VXRmUpClient.VXRMUPD_PORT_DATA);
        private Socket socket;

        Service() throws IOException {
            // A daemon thread cannot keep the JVM alive if it is still blocked when the test ends.
            setDaemon(true);
            start();
        }

        void close() throws IOException {
            server.close();
            if (socket != null) {
                socket.close();
            }
        }

        private static int getInt(byte[] data, int pos) {
            return ByteBuffer.wrap(data, pos, 4).order(LITTLE_ENDIAN).getInt();
        }

        private static byte[] field(String value, int size) {
            return ByteBuffer.allocate(size).put(value.getBytes()).array();
        }

        @Override
        public void run() {
            try {
                socket = server.accept();
                DataInputStream in = new DataInputStream(socket.getInputStream());
                OutputStream out = socket.getOutputStream();
                while (true) {
                    byte[] header = new byte[8];
                    in.readFully(header);
                    int cmd = header[1] & 0xff;
                    // The length comes from header offset 4, little-endian: bytes 50 00 00 00 give
                    // 80.
                    byte[] payload = new byte[getInt(header, 4)];
                    in.readFully(payload);
                    // use service carries 80 bytes, set update target 8 + 496 a target, the rest none
                    boolean ok = cmd == 0xA2 ? payload.length >= 8 && payload.length == 8 + 496 * getInt(payload, 0)
                            : payload.length == (cmd == 0xA0 ? 80 : 0);
                    ByteBuffer data = ByteBuffer.allocate(!ok ? 0 : cmd == 0xA1 ? 80 : cmd == 0xA3 ? 768 : 0).order(LITTLE_ENDIAN);
                    // 4 + 4 + 4 + 20 + 48 = 80, so these five fields fill the reply data exactly.
                    if (ok && cmd == 0xA1) {
                        // one target on the normal OS, downloaded by FTP
                        data.putInt(1).putInt(VXRmUpClient.DOWNLOAD_TYPE_FTP).putInt(VXRmUpClient.RUNNING_ON_NORMAL_OS)
                                .put(field("OS", 20)).put(field("40.1.1", 48));
                    } else if (ok && cmd == 0xA3) {
                        // Two ints and a 20-byte tag take 28 bytes; the other 740 of the 768 stay
                        // zero.
                        data.putInt(0).putInt(1).put(field("OS", 20));
                    }
                    ByteBuffer reply = ByteBuffer.allocate(8 + data.capacity()).order(LITTLE_ENDIAN);
                    reply.put((byte) 1).put((byte) cmd).put((byte) (ok ? 0 : -1)).put((byte) (ok ? 0 : 1))
                            .putInt(data.capacity()).put(data.array());
                    // a long reply goes out in two pieces
                    int first = Math.min(reply.capacity(), 108);
                    out.write(reply.array(), 0, first);
                    out.flush();
                    if (first < reply.capacity()) {
                        Thread.sleep(100);
                        out.write(reply.array(), first, reply.capacity() - first);
                    }
                }
            } catch (IOException | InterruptedException e) {
                // closed by the test
            }
        }
    }
}
