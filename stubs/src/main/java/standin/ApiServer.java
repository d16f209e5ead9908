/*
 * Stand-in for the web upload API (the service APIUpload posts downloaded files to): answers
 * OPTIONS and the multipart POST (parts tacho, clientId or userId, terminalMac, source) at
 * /TachoSafe/fileUpload, keeps each file it can read as a VU or driver card download (parser
 * stand-in) in a folder, and answers the JSON APIUpload reads: result, fileType (1 VU, 2 card),
 * newFile. Usage: ApiServer PORT FOLDER; the client's UploadeToTachosafeURL is then
 * http://localhost:PORT
 */
package standin;

import com.svt.tachosafe.api.core.helper.ParseDriverCard;
import com.svt.tachosafe.api.core.helper.ParseTachoDownload;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {

    private static final Pattern BOUNDARY = Pattern.compile("boundary=([^;]+)"),
            NAME = Pattern.compile(" name=\"([^\"]*)\""), FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    /** Serves on port (0: a free one) of localhost, keeping the files in folder. */
    public static HttpServer start(int port, File folder) throws IOException {
        folder.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/TachoSafe/fileUpload", exchange -> {
            try {
                handle(exchange, folder);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Upload API on http://localhost:" + args[0] + "/TachoSafe/fileUpload");
    }

    private static void handle(HttpExchange exchange, File folder) throws IOException {
        String method = exchange.getRequestMethod();
        if (method.equals("OPTIONS")) {
            exchange.getResponseHeaders().set("Allow", "OPTIONS, POST");
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = BOUNDARY.matcher(type == null ? "" : type);
        if (!method.equals("POST") || !boundary.find()) {
            exchange.sendResponseHeaders(method.equals("POST") ? 400 : 405, -1);
            return;
        }
        // The body as ISO-8859-1 keeps every byte; each part: headers, blank line, value, CRLF.
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
        Map<String, String> parts = new HashMap<>();
        String fileName = null;
        for (String part : body.split("--" + Pattern.quote(boundary.group(1).trim()))) {
            int end = part.indexOf("\r\n\r\n");
            Matcher name = NAME.matcher(part);
            if (end < 0 || !name.find() || name.start() > end)
                continue;
            parts.put(name.group(1), part.substring(end + 4, part.length() - 2));
            Matcher file = FILENAME.matcher(part.substring(0, end));
            if (name.group(1).equals("tacho") && file.find())
                fileName = new File(new String(file.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)).getName(); // sent in UTF-8
        }
        if (fileName == null || fileName.isEmpty() || !parts.containsKey("terminalMac") || !parts.containsKey("source")
                || !parts.containsKey("clientId") && !parts.containsKey("userId")) {
            exchange.sendResponseHeaders(400, -1);
            return;
        }
        byte[] data = parts.get("tacho").getBytes(StandardCharsets.ISO_8859_1);
        File received = File.createTempFile("upload", ".ddd", folder), kept = new File(folder, fileName);
        Files.write(received.toPath(), data);
        int fileType = 1;
        try {
            new ParseTachoDownload().parseFile(received.getPath());
        } catch (Exception vu) {
            try {
                fileType = 2;
                new ParseDriverCard().parseFile(received.getPath());
            } catch (Exception card) {
                fileType = 0;
            }
        }
        boolean newFile = fileType != 0 && !(kept.exists() && Arrays.equals(Files.readAllBytes(kept.toPath()), data));
        if (newFile)
            Files.move(received.toPath(), kept.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        else
            received.delete();
        byte[] answer = ("{\"result\":\"" + (fileType == 0 ? "Unknown file type" : "OK") + "\",\"fileType\":" + fileType
                + ",\"newFile\":" + newFile + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
