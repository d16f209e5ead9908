/*
 * Checks Uploader's three queues (FTP.csv, API.csv and AWS.csv) against real servers started once
 * in servers: Apache FtpServer with plain, explicit-TLS and implicit-TLS listeners, MINA sshd
 * serving SFTP, ApiServer, and an s3rver process over TLS. A test writes a tachograph file with
 * TachoFiles into storage/vehicle1 and queues it. It reads the queue back so the upload list holds
 * the row, runs that row, then reads the queue again: a delivered row is gone, and a failed row
 * stays with its retry count and last error. Settings and system properties are process-wide, so
 * each test sets the values it needs, and emptyQueues gives each test a new Uploader and no queue
 * files.
 */
package IxteNix;

import static org.junit.jupiter.api.Assertions.*;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Collections;
import java.util.ResourceBundle;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfiguration;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import standin.ApiServer;
import standin.TachoFiles;

/**
 * A queued file reaches FTP, FTPS, SFTP (Apache FtpServer, MINA sshd), the web API
 * stand-in and S3 (s3rver, from npm, over TLS; the SDK finds it through its regions file override)
 * and leaves its queue; with the server down the row stays with its retry count and error.
 */
class UploadTest {
    @TempDir
    static Path dir;
    /**
     * remote is the root for both FTP and SFTP; moved receives files when moving after upload is
     * on.
     */
    static Path remote, moved, keystore, knownHosts;
    static FtpServer ftp;
    static SshServer sftp;
    static HttpServer api;
    static Process s3;
    /**
     * The listener ports are read after ftp.start(); closedPort comes from a socket that was
     * opened and closed, and nothing here binds it, so connecting to it fails.
     */
    static int ftpPort, ftpsPort, implicitPort, closedPort;

    @BeforeAll
    static void servers() throws Exception {
        Main.messages = ResourceBundle.getBundle("Language/Language");
        Main.Mainconnection = new MainConnection();
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(record);
        // Company record id 1 in the stream form Company's constructor reads, made the main
        // company.
        out.writeInt(1);
        out.writeInt(0);
        out.write("Acme\n".getBytes(StandardCharsets.UTF_8));
        Main.MainCompany = new Company(new DataInputStream(new java.io.ByteArrayInputStream(record.toByteArray())));
        remote = Files.createDirectories(dir.resolve("remote"));
        moved = dir.resolve("uploaded");
        // Uploads look for files under StorageDirectory and companies under CompaniesDirectory,
        // both inside the temporary folder.
        Settings.set("StorageDirectory", dir.resolve("storage"));
        Settings.set("CompaniesDirectory", dir.resolve("Companies"));
        Settings.set("FTPHostName", "localhost");
        Settings.set("FTPUserName", "driver");
        Settings.set("FTPPassword", "pw");
        Settings.set("SeparateDir", true);
        // The move folders end in a slash; moved files are expected under moved/vehicle1, so the
        // vehicle folder is added below them.
        Settings.set("FTPMoveDirectory", moved + "/");
        Settings.set("S3MoveFilesDirectory", moved + "/");
        closedPort = freePort();

        // One key and certificate (localhost, 127.0.0.1) for FTPS and the S3 server's TLS.
        keystore = keystore(dir);

        FtpServerFactory factory = new FtpServerFactory();
        BaseUser user = new BaseUser();
        user.setName("driver");
        user.setPassword("pw");
        user.setHomeDirectory(remote.toString());
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        // A properties user manager holding the one user, whose home is remote and who may write.
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        factory.getUserManager().save(user);
        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile(keystore.toFile());
        ssl.setKeystoreType("PKCS12");
        ssl.setKeystorePassword("secret");
        // Three listeners sharing the keystore: no TLS, explicit TLS and implicit TLS.
        factory.addListener("default", listener(null, false));
        factory.addListener("ftps", listener(ssl.createSslConfiguration(), false));
        factory.addListener("implicit", listener(ssl.createSslConfiguration(), true));
        ftp = factory.createServer();
        ftp.start();
        // Read only after start, because port 0 is resolved when each listener binds.
        ftpPort = factory.getListener("default").getPort();
        ftpsPort = factory.getListener("ftps").getPort();
        implicitPort = factory.getListener("implicit").getPort();

        // Client key pair; the PKCS#8 private key goes to FTPPrivatekey as PEM, and the server
        // accepts its public half or the password.
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048);
        KeyPair key = rsa.generateKeyPair();
        Files.write(dir.resolve("id_rsa"), pem("PRIVATE KEY", key.getPrivate().getEncoded()));
        Settings.set("FTPPrivatekey", dir.resolve("id_rsa"));
        sftp = SshServer.setUpDefaultServer();
        sftp.setHost("localhost");
        // Host key kept in host.ser; its public half is written to known_hosts below.
        sftp.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve("host.ser")));
        sftp.setPasswordAuthenticator((name, password, session) -> name.equals("driver") && password.equals("pw"));
        sftp.setPublickeyAuthenticator((name, k, session) -> name.equals("driver") && KeyUtils.compareKeys(k, key.getPublic()));
        sftp.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        // SFTP also lands in remote, so FTP and SFTP rows are checked in the same folder.
        sftp.setFileSystemFactory(new VirtualFileSystemFactory(remote));
        sftp.start();
        // The client checks the server's host key against the user's known_hosts, as OpenSSH writes it.
        System.setProperty("user.home", dir.toString());
        knownHosts = Files.createDirectories(dir.resolve(".ssh")).resolve("known_hosts");
        // A bracketed host with port is the known_hosts form for a non-standard port.
        Files.write(knownHosts, ("[localhost]:" + sftp.getPort() + " "
                + PublicKeyEntry.toString(sftp.getKeyPairProvider().loadKeys(null).iterator().next().getPublic()) + "\n").getBytes(StandardCharsets.US_ASCII));

        // Port 0 lets the system choose; files the API receives are stored in dir/api.
        api = ApiServer.start(0, dir.resolve("api").toFile());
        s3 = s3rver(dir, keystore, closedPort);
    }

    /** A key and certificate for localhost and 127.0.0.1 in dir/tls.p12 (alias tls, password secret). */
    static Path keystore(Path dir) throws Exception {
        Path keystore = dir.resolve("tls.p12");
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
                keystore.toString(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", "tls", "-keyalg", "RSA",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "2").inheritIO().start().waitFor());
        return keystore;
    }

    /**
     * s3rver over TLS on a free port, the SDK pointed at it through its regions file override
     * (eu-central-1; eu-west-1 is closedPort), and the S3 settings of its own account, bucket tacho.
     */
    static Process s3rver(Path dir, Path keystore, int closedPort) throws Exception {
        KeyStore tls = KeyStore.getInstance("PKCS12");
        // PEM copies of that same key and certificate for s3rver's --key and --cert options.
        tls.load(new FileInputStream(keystore.toFile()), "secret".toCharArray());
        Files.write(dir.resolve("key.pem"), pem("PRIVATE KEY", tls.getKey("tls", "secret".toCharArray()).getEncoded()));
        Files.write(dir.resolve("cert.pem"), pem("CERTIFICATE", tls.getCertificate("tls").getEncoded()));
        int s3Port = freePort();
        // s3rver must be on the PATH; its output goes to the test's console.
        Process s3 = new ProcessBuilder("s3rver", "-s", "-d", dir.resolve("s3").toString(), "-a", "127.0.0.1", "-p", "" + s3Port,
                "--key", dir.resolve("key.pem").toString(), "--cert", dir.resolve("cert.pem").toString()).inheritIO().start();
        Files.write(dir.resolve("regions.xml"), ("<XmlResponse><Regions>" + region("eu-central-1", s3Port)
                + region("eu-west-1", closedPort) + "</Regions></XmlResponse>").getBytes(StandardCharsets.UTF_8));
        System.setProperty("com.amazonaws.regions.RegionUtils.fileOverride", dir.resolve("regions.xml").toString());
        // The JVM-wide trust store is the keystore itself, so TLS clients accept its self-signed
        // certificate.
        System.setProperty("javax.net.ssl.trustStore", keystore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        Settings.set("S3AccessKey", "S3RVER"); // s3rver's own account
        Settings.set("S3SecretKey", "S3RVER");
        Settings.set("S3Bucket", "tacho");
        // Waits up to about 10 seconds for the port to accept a connection, stops early if the
        // process exits, and returns the process either way.
        for (int i = 0; i < 100 && s3.isAlive(); i++) {
            try (Socket probe = new Socket("127.0.0.1", s3Port)) {
                break;
            } catch (java.io.IOException notYet) {
                Thread.sleep(100);
            }
        }
        return s3;
    }

    /** Whether s3rver's bucket tacho holds the key. */
    static boolean inS3(String key) {
        // A new client for each call; eu-central-1 resolves to s3rver through the regions
        // override.
        return AmazonS3ClientBuilder.standard().withRegion("eu-central-1")
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("S3RVER", "S3RVER"))).build()
                .doesObjectExist("tacho", key);
    }

    @AfterAll
    static void stop() throws Exception {
        ftp.stop();
        sftp.stop();
        api.stop(0);
        s3.destroy();
    }

    @BeforeEach
    void emptyQueues() throws Exception {
        // A new Uploader per test, so no upload list carries over; the queue files under the
        // current directory are deleted so no saved rows remain.
        Main.uploader = new Uploader();
        for (String queue : new String[]{"FTP.csv", "API.csv", "AWS.csv"})
            Files.deleteIfExists(java.nio.file.Paths.get(Settings.getCurrentDir() + queue));
    }

    /**
     * Port 0 lets the system choose; a null ssl gives a plain FTP listener, and implicit decides
     * whether TLS starts on connect.
     */
    static org.apache.ftpserver.listener.Listener listener(SslConfiguration ssl, boolean implicit) {
        ListenerFactory factory = new ListenerFactory();
        factory.setServerAddress("localhost");
        factory.setPort(0);
        factory.setSslConfiguration(ssl);
        factory.setImplicitSsl(implicit);
        return factory.createListener();
    }

    static byte[] pem(String type, byte[] der) {
        // Base64 wrapped at 64 characters with newlines, between the BEGIN and END lines of the
        // given type.
        return ("-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(der)
                + "\n-----END " + type + "-----\n").getBytes(StandardCharsets.US_ASCII);
    }

    static String region(String name, int port) {
        // Http false and Https true, so the SDK reaches the endpoint over TLS.
        return "<Region><Name>" + name + "</Name><Endpoint><ServiceName>s3</ServiceName><Http>false</Http>"
                + "<Https>true</Https><Hostname>127.0.0.1:" + port + "</Hostname></Endpoint></Region>";
    }

    static int freePort() throws Exception {
        // Binding port 0 gets a free port from the system; the socket is closed on return, which
        // releases the port for the caller.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** A VU download (first byte 0x76) or a driver card file in the storage folder's vehicle1. */
    static Path download(String name, boolean card) throws Exception {
        // now is in seconds; the VU file holds one day, today's UTC midnight, with a change at
        // minute 480, while the card file has no days.
        long now = System.currentTimeMillis() / 1000;
        Path file = Files.createDirectories(dir.resolve("storage").resolve("vehicle1")).resolve(name);
        return Files.write(file, card ? TachoFiles.driverCard(0x22, "RO00000012345600", now, "Popescu", "Ion", "ro", Collections.emptyMap())
                : TachoFiles.vuDownload("WDB9634031L123456", 0x22, "B 123 ABC", now, "RO000000000123", "Acme",
                        Collections.emptyList(), Collections.singletonMap(now / 86400 * 86400, new int[]{480}), true, true));
    }

    @ParameterizedTest
    @CsvSource({"0, false, false", "1, false, true", "1, true, false", "2, false, true", "3, false, false"})
    void queuedFileReachesFtpServer(int protocol, boolean implicit, boolean move) throws Exception {
        Settings.set("FTPProtocol", protocol);
        Settings.set("FTPImplicit", implicit);
        // For example, protocol 1 with implicit true uses implicitPort, and protocol 3 uses sftp's
        // port.
        Settings.set("FTPPort", protocol > 1 ? sftp.getPort() : protocol == 0 ? ftpPort : implicit ? implicitPort : ftpsPort);
        Settings.set("FTPMoveFiles", move);
        // Protocol and implicit are part of the name, so each row writes its own file.
        String name = "ftp" + protocol + implicit + ".ddd";
        Path file = download(name, false);
        // Queued where the file no longer is: FindFile finds it in the storage folder.
        Main.uploader.AddNewFTPFile(dir.resolve("old").resolve(name).toString(), "", -1, "vehicle1");
        // Reading the queue loads the row just added into FTPUploads.
        Main.uploader.ReadFTPCsv();
        Main.uploader.FTPUploads.get(0).run();

        Main.uploader.ReadFTPCsv();
        assertEquals(Collections.emptyList(), Main.uploader.FTPUploads);
        // The copy in remote matches the local file, which is at moved/vehicle1 when moving is on
        // and still in storage otherwise.
        assertArrayEquals(Files.readAllBytes(remote.resolve(name)), Files.readAllBytes(move ? moved.resolve("vehicle1").resolve(name) : file));
        // The storage file remains exactly when moving is off.
        assertEquals(!move, Files.exists(file));
    }

    @ParameterizedTest
    @CsvSource({"0", "2", "7"})
    void ftpRowStaysWhenServerDownOrProtocolUnknown(int protocol) throws Exception {
        Settings.set("FTPProtocol", protocol);
        Settings.set("FTPPort", closedPort);
        Main.uploader.AddNewFTPFile(download("down.ddd", false).toString(), "", -1, "vehicle1");
        Main.uploader.ReadFTPCsv();
        Main.uploader.FTPUploads.get(0).run();

        Main.uploader.ReadFTPCsv();
        // After one failed run, the row is saved back with retry count 1 and a non-empty last
        // error.
        assertEquals(1, Main.uploader.FTPUploads.get(0).getRetryCount());
        assertFalse(Main.uploader.FTPUploads.get(0).getlasterror().isEmpty());
    }

    @Test
    void sftpRowStaysWhenTheHostKeyIsNotKnown() throws Exception {
        // known_hosts is emptied only for this test and restored in finally, so later SFTP uploads
        // still trust the server.
        byte[] known = Files.readAllBytes(knownHosts);
        Files.write(knownHosts, new byte[0]);
        try {
            Settings.set("FTPProtocol", 2);
            Settings.set("FTPPort", sftp.getPort());
            Main.uploader.AddNewFTPFile(download("unknownhost.ddd", false).toString(), "", -1, "vehicle1");
            Main.uploader.ReadFTPCsv();
            Main.uploader.FTPUploads.get(0).run();
        } finally {
            Files.write(knownHosts, known);
        }
        Main.uploader.ReadFTPCsv();
        assertEquals(1, Main.uploader.FTPUploads.get(0).getRetryCount());
        assertFalse(Files.exists(remote.resolve("unknownhost.ddd")));
    }

    static String queue(String csv) throws Exception {
        return new String(Files.readAllBytes(java.nio.file.Paths.get(Settings.getCurrentDir() + csv)), StandardCharsets.UTF_8);
    }

    /** Runs the last row of API.csv as the upload task does, then reads the queue back. */
    static void runApiQueue() {
        Main.uploader.ReadAPICsv();
        // The last row is run because earlier failed rows stay at the front of the queue.
        Main.uploader.APIUploads.get(Main.uploader.APIUploads.size() - 1).run();
        Main.uploader.ReadAPICsv();
    }

    @Test
    void queuedFilesReachWebApi() throws Exception {
        Settings.set("UploadeToTachosafeURL", "http://localhost:" + api.getAddress().getPort());
        Path vu = download("api.ddd", false), card = download("card.ddd", true);
        // The VU file goes twice; each run must still empty the queue.
        for (Path file : new Path[]{vu, card, vu}) {
            Main.uploader.AddNewAPIFile(file.toString(), "", -1);
            runApiQueue();
            assertEquals(Collections.emptyList(), Main.uploader.APIUploads);
        }
        // The API stored the card bytes unchanged under the same name.
        assertArrayEquals(Files.readAllBytes(card), Files.readAllBytes(dir.resolve("api").resolve("card.ddd")));
        // The VU file a second time: the server has it already.
        assertEquals(Messages.MessageType.Warning, Main.Statusmessages.get(0).getType());

        // Queued in the storage folder, then moved to the company's move folder (as FTP moves it): found there.
        Path gone = Files.move(download("moved.ddd", true), Files.createDirectories(moved.resolve("vehicle1")).resolve("moved.ddd"));
        // Queued at its old storage path, where the file no longer is.
        Main.uploader.AddNewAPIFile(dir.resolve("storage").resolve("vehicle1").resolve("moved.ddd").toString(), "", -1);
        runApiQueue();
        assertEquals(Collections.emptyList(), Main.uploader.APIUploads);
        assertArrayEquals(Files.readAllBytes(gone), Files.readAllBytes(dir.resolve("api").resolve("moved.ddd")));

        // A file the server cannot read as a VU or card file is refused and stays queued.
        Main.uploader.AddNewAPIFile(Files.write(dir.resolve("notes.txt"), "no tachograph file".getBytes()).toString(), "", -1);
        runApiQueue();
        // That refused row is at index 0, the only row left.
        assertEquals(1, Main.uploader.APIUploads.get(0).getRetryCount());

        // With the URL at closedPort the next run cannot connect; its row joins at index 1, behind
        // the refused one.
        Settings.set("UploadeToTachosafeURL", "http://localhost:" + closedPort);
        Main.uploader.AddNewAPIFile(vu.toString(), "", -1);
        runApiQueue();
        assertEquals(1, Main.uploader.APIUploads.get(1).getRetryCount());
        assertTrue(queue("API.csv").contains("localhost:" + closedPort)); // the error names the URL
        // A failed upload leaves the VU file in storage.
        assertTrue(Files.exists(dir.resolve("storage").resolve("vehicle1").resolve("api.ddd")));
    }

    @Test
    void queuedFileReachesS3() throws Exception {
        // from a download: RemoteDownloadTest; here the file found in the storage folder, the
        // per-folder key, the move and a failed row
        Settings.set("S3Region", "eu-central-1");
        Settings.set("S3MoveFiles", true);
        Path file = download("s3.ddd", false);
        byte[] data = Files.readAllBytes(file);
        Main.uploader.AddNewAWSFile(dir.resolve("old").resolve("s3.ddd").toString(), "", -1, "vehicle1");
        Main.uploader.ReadAWSCsv();
        Main.uploader.AWSUploads.get(0).run();

        Main.uploader.ReadAWSCsv();
        assertEquals(Collections.emptyList(), Main.uploader.AWSUploads);
        // The object key is the folder and file name joined by a slash.
        assertTrue(inS3("vehicle1/s3.ddd"));
        // The moved copy matches the bytes read before the upload.
        assertArrayEquals(data, Files.readAllBytes(moved.resolve("vehicle1").resolve("s3.ddd")));

        // eu-west-1 resolves to closedPort, so this upload fails and its row stays queued.
        Settings.set("S3Region", "eu-west-1");
        Main.uploader.AddNewAWSFile(download("s3down.ddd", false).toString(), "", -1, "vehicle1");
        Main.uploader.ReadAWSCsv();
        Main.uploader.AWSUploads.get(0).run();
        Main.uploader.ReadAWSCsv();
        assertEquals(1, Main.uploader.AWSUploads.get(0).getRetryCount());
        assertTrue(queue("AWS.csv").contains("eu-west-1")); // the error names the region
    }
}
