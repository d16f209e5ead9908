/*
 * Keeps one pending file upload and its retry state, and sends the file to a remote upload service
 * over HTTP. Each instance holds a file path, terminal id, company id, last attempt time, retry
 * count and last error, and round-trips through a CSV row whose column order matches
 * API_FILE_HEADER, the CSVRecord constructor and getArray. run calls UploadAPIFile, which locates
 * the file, checks its content once 18 attempts have failed, then makes an OPTIONS probe followed
 * by a multipart POST and reads a JSON reply. Most failures go through Error, which records the
 * message, reports it on the socket, stamps the attempt time and bumps the retry count. The shared
 * list Main.uploader.APIUploads loses the entry on success or on rejection, and WriteAPICsv then
 * persists the queue.
 */
package IxteNix;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.csv.CSVRecord;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;

public class APIUpload implements Runnable {

    private final String filename;

    /**
     * Terminal id: used to look up the terminal for logging and notifications, and sent as the
     * terminalMac form field.
     */
    private final String rduid;
    /**
     * Only a value above zero is sent as clientId; zero or the -1 default makes the POST send
     * Main.UserId as userId instead.
     */
    private final long companyid;
    /**
     * Milliseconds since the epoch of the last attempt, shifted by the constructors and by Error
     * so the next retry falls due at a chosen time.
     */
    private long lastuploadtime;
    private int retrycount;
    private String lasterror;

    class login {

        String username = Settings.getUsername();
        String password = Settings.getPassword();
    }

    /**
     * Column order here must match the read order in the CSVRecord constructor and the write order
     * in getArray.
     */
    public static final String[] API_FILE_HEADER = new String[]{"FileName", "RDUid", "companyid", "lastuploadtime", "retrycount", "lasterror"};
    public static final String API_FILE_NAME = "API.csv";

    public APIUpload(String filename) {
        this.filename = filename;
        this.companyid = -1;
        this.rduid = "";
        // Backdates the last attempt so that one APIRetryTimeout after it lands 20 000 ms from
        // now; with a 60 000 ms timeout, for example, lastuploadtime becomes now minus 40 000.
        this.lastuploadtime = System.currentTimeMillis() - Globals.APIRetryTimeout + 20000;
        this.retrycount = 0;
        this.lasterror = "";
    }

    public APIUpload(String filename, String rduid, long companyid) {
        this.filename = filename;
        this.rduid = rduid;
        this.companyid = companyid;
        this.lastuploadtime = System.currentTimeMillis() - Globals.APIRetryTimeout + 20000;
        this.retrycount = 0;
        this.lasterror = "";
    }

    /**
     * Reads the six columns by position in header order; a non-numeric id, time or count throws
     * NumberFormatException, and a record with fewer columns makes get throw.
     */
    public APIUpload(CSVRecord record) {
        int i = 0;
        this.filename = record.get(i++);
        this.rduid = record.get(i++);
        this.companyid = Long.parseLong(record.get(i++));
        this.lastuploadtime = Long.parseLong(record.get(i++));
        this.retrycount = Integer.parseInt(record.get(i++));
        this.lasterror = record.get(i++);
    }

    /**
     * Runs one upload attempt, for use on a worker thread.
     */
    @Override
    public void run() {
        try {
            UploadAPIFile();
        } catch (Exception ex) {
            // Reached when UploadAPIFile throws before Error ran, so the retry bookkeeping is done
            // here instead.
            Main.getLogger().error("UploadAPIFile : ", ex);
            try {
                // The stack trace can be empty, so indexing element 0 may throw; the inner catch
                // then keeps only the exception text.
                lasterror = ex.toString() + " : " + ex.getStackTrace()[0].toString();
            } catch (Exception e) {
                lasterror = ex.toString();
            }
            retrycount += 1;
            lastuploadtime = System.currentTimeMillis();
            Main.uploader.WriteAPICsv();
        }
        // Wakes a thread that waits on this instance's monitor for the attempt to finish, whether
        // it succeeded or failed.
        synchronized (this) {
            this.notify();
        }
    }

    /**
     * Returns a raw list in header order, with companyid, lastuploadtime and retrycount boxed as
     * Long, Long and Integer.
     */
    public List getArray() {
        List datarecord = new ArrayList();
        datarecord.add(this.filename);
        datarecord.add(this.rduid);
        datarecord.add(this.companyid);
        datarecord.add(this.lastuploadtime);
        datarecord.add(this.retrycount);
        datarecord.add(lasterror);
        return datarecord;
    }

    /**
     * Looks only at the first byte: 0x76 means true, while an empty file (read returns -1) or an
     * I/O error gives false.
     */
    public static boolean isTachoFile(File file) {
        try (FileInputStream fis = new FileInputStream(file)) {
            int firstByte = fis.read();
            return (firstByte == 0x76);
        } catch (IOException e) {
            Main.getLogger().error("isTachoFile : ", e);
            return false;
        }
    }

    /**
     * Drives one attempt: finds the file, screens it after repeated failures, uploads it, and
     * always ends by rewriting the queue CSV except on the early screening return.
     */
    public void UploadAPIFile() {
        File file = new File(this.filename);
        Terminal term = Terminal.getTerminalbyId(rduid);
        Logger logger;
        // Without a matching terminal, logging and file lookup fall back to the main logger and
        // Main.MainCompany.
        if (term == null) {
            logger = Main.getLogger();
        } else {
            logger = term.getLogger();
        }

        MainConnection socket = Main.Mainconnection;

        socket.SendNotification(Globals.Stringformat(Main.messages.getString("TryingToUploadToTachosafe"), this.filename), term);

        file = new FindFile(file, (term == null ? Main.MainCompany : term.getCompany()).getSettings()).locatefile();

        // A missing file stays in the queue; Error bumps its retry count so the check is repeated
        // later.
        if (file == null) {
            logger.error("FindFile: File not found");
            Error(socket, term, Main.messages.getString("FileNotFound") + ":" + this.filename);
            Main.uploader.WriteAPICsv();
            return;
        }
        // After 18 failed attempts the file is parsed, and content the parser flags is dropped
        // from the queue instead of being retried.
        if (this.retrycount >= 18) {
            try {
                TachoParser tachoParser = new TachoParser(logger, null);

                if (isTachoFile(file)) {

                    tachoParser.ParseTachoDownload(file.getPath());
                    ArrayList<TachoParser.Error> error = tachoParser.getError();

                    // A download is dropped on any signature error, missing events and faults,
                    // missing technical data, extra data, or a missing activity record.
                    if (!tachoParser.getSignError().isEmpty() || tachoParser.isNoEventAndFaults() || tachoParser.isNoTechnicalData() || tachoParser.isOtherDataInIt() || error.contains(TachoParser.Error.NoActivityRecord)) {
                        logger.error("Tacho File: '" + this.filename + "' removed from the api upload list.");
                        Main.uploader.APIUploads.remove(this);
                        Main.uploader.WriteAPICsv();
                        return;
                    }

                } else {
                    // Any file whose first byte is not 0x76 is parsed as a driver card, and only a
                    // signature error drops it.
                    tachoParser.ParseDriverCard(file.getPath());
                    ArrayList<TachoParser.Error> error = tachoParser.getError();

                    if (error.contains(TachoParser.Error.Signature)) {
                        logger.error("Driver File: '" + filename + "' removed from the api upload list.");
                        Main.uploader.APIUploads.remove(this);
                        Main.uploader.WriteAPICsv();
                        return;
                    }
                }
            } catch (Exception ex) {
                // A parser failure is only logged, and the upload below is still attempted.
                logger.error(null, ex);
            }
        }
        // A true result means the service accepted the file, including when it reported no new
        // data.
        if (UploadAPIFile(file, logger, term, rduid, socket)) {
            Main.uploader.APIUploads.remove(this);
        }
        Main.uploader.WriteAPICsv();
    }

    /**
     * On the first failure the attempt time is backdated by APIFirstRetryTimeout, so the next
     * retry comes sooner; later failures stamp the current time. Example: with retrycount 0,
     * lastuploadtime becomes now minus APIFirstRetryTimeout and retrycount becomes 1.
     */
    private void Error(MainConnection socket, Terminal term, String error) {
        lasterror = error;
        socket.SendError(lasterror, term);
        if (this.retrycount == 0) {
            this.lastuploadtime = System.currentTimeMillis() - Globals.APIFirstRetryTimeout;
        } else {
            this.lastuploadtime = System.currentTimeMillis();
        }
        this.retrycount += 1;
    }

    /**
     * Returns true only when the service answers 200 with JSON whose result is OK; every other
     * outcome calls Error and returns false.
     */
    private boolean UploadAPIFile(File file, Logger logger, Terminal term, String terminalid, MainConnection socket) {

        String url = Settings.getUploadeToTachosafeURL() + "/TachoSafe/fileUpload";
        String FileName = file.getName();
        // LaxRedirectStrategy lets the client follow redirects on POST as well, not only on GET
        // and HEAD.
        HttpClient httpclient = HttpClientBuilder.create().setRedirectStrategy(new LaxRedirectStrategy()).build();

        HttpPost httpPost = null;
        String responseJSON;

        try {
            if (!file.exists() || !file.canRead()) {
                logger.error("File: " + file.getAbsolutePath() + " exist: " + file.exists() + " can read:" + file.canRead());
                Error(socket, term, Main.messages.getString("FileNotFound") + ":" + FileName);
                return false;
            }
            // Probe the upload URL first to pick up any redirect target.
            HttpClientContext context = HttpClientContext.create();
            HttpOptions httpOptions = new HttpOptions(url);
            HttpResponse response = httpclient.execute(httpOptions, context);

            int code = response.getStatusLine().getStatusCode();
            if (code == 401) {
                Error(socket, term, Globals.Stringformat(Main.messages.getString("CouldntAuthentificateToTachosafe"), Settings.getUploadeToTachosafeURL()));
                return false;
            }
            // 301 and 302 pass here, since their Location header supplies the real POST target.
            if (code != 200 && code != 301 && code != 302) {
                Error(socket, term, Globals.Stringformat(Main.messages.getString("CouldntUploadeToTachosafe"), "", FileName));
                logger.error(response.toString());
                try {
                    logger.error(new BasicResponseHandler().handleResponse(response));
                } catch (IOException ex) {
                    logger.error("", ex);
                }
                return false;
            }

            if (response.getLastHeader("Location") != null) {
                url = response.getLastHeader("Location").getValue();
            }
            // Reading the probe's answer to its end hands its connection back for the POST.
            EntityUtils.consumeQuietly(response.getEntity());

            httpPost = new HttpPost(url);

            MultipartEntityBuilder MultiEntity = MultipartEntityBuilder.create();

            MultiEntity.setCharset(StandardCharsets.UTF_8);
            MultiEntity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            FileBody fileBody = new FileBody(file, ContentType.APPLICATION_OCTET_STREAM);
            MultiEntity.addPart("tacho", fileBody);

            // The form carries either clientId or userId, never both.
            if (companyid > 0) {
                MultiEntity.addTextBody("clientId", Long.toString(companyid));
            } else {
                MultiEntity.addTextBody("userId", Long.toString(Main.UserId));
            }

            MultiEntity.addTextBody("terminalMac", terminalid);
            MultiEntity.addTextBody("source", String.valueOf(Globals.UploadSource));
            HttpEntity reqEntity = MultiEntity.build();

            httpPost.setEntity(reqEntity);
            RequestConfig params = RequestConfig.custom()
                    .setConnectTimeout(30 * 1000) //The time to establish the connection with the remote host
                    .setSocketTimeout(5 * 60 * 1000) //The time waiting for data – after the connection was established; maximum time of inactivity between two data packets
                    .build();
            httpPost.setConfig(params);

            response = httpclient.execute(httpPost);
            code = response.getStatusLine().getStatusCode();
            if (code == 401) {
                Error(socket, term, Globals.Stringformat(Main.messages.getString("CouldntAuthentificateToTachosafe"), Settings.getUploadeToTachosafeURL()));
                return false;
            }
            // Unlike the probe, the POST accepts only 200; a redirect code counts as a failure.
            if (code != 200) {
                Error(socket, term, Globals.Stringformat(Main.messages.getString("CouldntUploadeToTachosafe"), "", FileName));
                logger.error(response.toString());
                try {
                    logger.error(new BasicResponseHandler().handleResponse(response));
                } catch (IOException ex) {
                    logger.error("", ex);
                }
                return false;
            }

            responseJSON = new BasicResponseHandler().handleResponse(response);

            if (responseJSON == null) {
                Error(socket, term, Globals.Stringformat(Main.messages.getString("CouldntUploadeToTachosafe"), "", FileName));
                logger.error(response.toString());
                return false;
            }
        } catch (FileNotFoundException ex) {
            if (httpPost != null) {
                httpPost.abort();
            }
            logger.error("FileNotFoundException", ex);
            Error(socket, term, Main.messages.getString("FileNotFound") + ":" + FileName);
            return false;
        } catch (org.apache.http.conn.ConnectTimeoutException ex) {
            Error(socket, term, Globals.Stringformat(Main.messages.getString("ConnectionTimeoutTachosafe"), Settings.getUploadeToTachosafeURL()));
            if (httpPost != null) {
                httpPost.abort();
            }
            return false;
        } catch (java.net.SocketTimeoutException ex) {
            Error(socket, term, Globals.Stringformat(Main.messages.getString("FileUploadTimeoutTachosafe"), Settings.getUploadeToTachosafeURL()));
            if (httpPost != null) {
                httpPost.abort();
            }
            return false;
        } catch (IOException | UnsupportedOperationException ex) {
            Error(socket, term, Globals.Stringformat(Main.messages.getString("CouldntConnectToTachosafe"), Settings.getUploadeToTachosafeURL()));
            logger.error(null, ex);
            if (httpPost != null) {
                httpPost.abort();
            }
            return false;
        } finally {
            // The client and its connections are made for this one attempt.
            HttpClientUtils.closeQuietly(httpclient);
        }

        // Reached only when the try block returned nothing, so httpPost is non-null here.
        httpPost.completed();

        String result = null;
        try {
            Gson gson = new Gson();
            JsonObject json = gson.fromJson(responseJSON, JsonObject.class);

            // A reply without a result field counts as a failed upload and is logged in full to
            // both logs.
            if (json.get("result") == null) {
                Error(socket, term, Globals.Stringformat(Main.messages.getString("CouldntUploadeToTachosafe"), "", FileName));
                logger.error(responseJSON);
                Main.getLogger().error(responseJSON);
                return false;
            }
            result = json.get("result").getAsString();
            String filetype;
            // fileType 1 and 2 map to message labels, and anything else gives an empty label; a
            // missing fileType or newFile field throws, and the catch below turns that into a
            // failure.
            switch (json.get("fileType").getAsInt()) {
                case 1:
                    filetype = Main.messages.getString("Tachograph");
                    break;
                case 2:
                    filetype = Main.messages.getString("DriverCard");
                    break;
                default:
                    filetype = "";
            }

            if (result.equals("OK")) {
                // Both branches return true, so a duplicate upload also leaves the queue, only
                // with a warning instead of a success message.
                if (json.get("newFile").getAsBoolean()) {
                    socket.SendSuccess(Globals.Stringformat(Main.messages.getString("UploadedToTachosafe"), filetype, FileName), term);
                } else {
                    socket.SendWarning(Globals.Stringformat(Main.messages.getString("NoNewFile"), filetype, FileName), term);
                }
                return true;
            } else {
                Error(socket, term, Globals.Stringformat(Main.messages.getString("CouldntUploadeToTachosafe"), filetype, FileName));
                logger.error("Result : " + result + " responseJSON : " + responseJSON);
                Main.getLogger().error("Result : " + result + " responseJSON : " + responseJSON);

                // A case-insensitive Signature Error removes the entry here even though false is
                // returned, so the caller does not remove it again.
                if (result.equalsIgnoreCase("Signature Error")) {
                    Main.uploader.APIUploads.remove(this);
                }

                return false;
            }
        } catch (Exception ex) {
            // result is still null if parsing failed before the result field was read.
            Error(socket, term, Globals.Stringformat(Main.messages.getString("CouldntUploadeToTachosafe"), "", FileName));
            logger.error(result);
            logger.error(httpPost.toString());
            Main.getLogger().error(result);
            Main.getLogger().error(httpPost.toString());
            return false;
        }
    }

    public long getLastuploadtime() {
        return lastuploadtime;
    }

    public void setLastuploadtime(long time) {
        this.lastuploadtime = time;
    }

    public String getFilename() {
        return filename;
    }

    public int getRetryCount() {
        return retrycount;
    }

    /**
     * A count below 18 skips the content screening on the next attempt in UploadAPIFile.
     */
    public void setRetryCount(int retrycount) {
        this.retrycount = retrycount;
    }

}
