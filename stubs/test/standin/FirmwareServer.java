/*
 * Stand-in for the firmware server (host fw.vendor.example, port 21, anonymous FTP, folder
 * /brookhex/Ras1ution/), which can't be had here. MockFtpServer serves it on this machine: the
 * firmware list and the firmware files that the test data holds (src/test/resources/firmware/).
 * The tests and the start command point fw.vendor.example at 127.0.0.1 with the JVM's
 * jdk.net.hosts.file setting (src/test/resources/hosts).
 */
package standin;

import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.FileSystem;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FirmwareServer {
    public static final String FOLDER = "/brookhex/Ras1ution";
    public static final String LIST = "SniperFirmwareVersionList.txt";

    private final FakeFtpServer server = new FakeFtpServer();
    private final FileSystem files = new UnixFakeFileSystem();

    /** The server with the test data's list and each firmware file of it that the test data holds. */
    public FirmwareServer() throws IOException {
        UserAccount anonymous = new UserAccount("anonymous", "", "/");
        anonymous.setPasswordRequiredForLogin(false);
        server.addUserAccount(anonymous);
        server.setServerControlPort(21);
        files.add(new DirectoryEntry(FOLDER));
        server.setFileSystem(files);
        byte[] list = testData(LIST);
        put(LIST, list);
        for (String line : new String(list, "UTF-8").split("\n")) {
            String[] entry = line.trim().split(",");
            byte[] firmware = entry.length > 1 ? testData(entry[1]) : null;
            if (firmware != null) put(entry[1], firmware);
        }
    }

    public static byte[] testData(String name) throws IOException {
        try (InputStream in = FirmwareServer.class.getResourceAsStream("/firmware/" + name)) {
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    public void put(String name, byte[] content) {
        FileEntry file = new FileEntry(FOLDER + "/" + name);
        file.setContents(content);
        files.add(file);
    }

    public void start() throws InterruptedException {
        server.start();
        while (!server.isStarted()) Thread.sleep(10);
    }

    public void stop() {
        server.stop();
    }
}
