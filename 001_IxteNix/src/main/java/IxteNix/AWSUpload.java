/*
 * Holds one pending copy of a file to an Amazon S3 bucket and performs it when run on a worker
 * thread. A run locates the file, builds the object key and makes an S3 client from the company
 * settings. It creates the bucket if the account lacks it and uploads only when no object with
 * that key exists yet, after which it can move the local file aside. Failures caught in the upload
 * methods go through Error, which records the message, bumps the retry count and stamps the time.
 * Entries are saved as CSV rows, which getArray writes and the CSVRecord constructor reads in
 * AWS_FILE_HEADER order.
 */
package IxteNix;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.SdkClientException;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.csv.CSVRecord;
import org.slf4j.Logger;

public class AWSUpload implements Runnable {

    private final String filename;
    private final String rduid;
    private final long companyid;
    private final String directory;
    private long lastuploadtime;
    private int retrycount;
    private String lasterror;
    /**
     * Built anew on each upload attempt from the settings; isItAnExistingBucket uses it, so it
     * must be set before that call.
     */
    private AmazonS3 amazonS3Client;
    private Logger logger;
    /**
     * Last exception met by an upload attempt, kept for getEx; a later success does not clear it.
     */
    private Exception Ex;

    public static final String[] AWS_FILE_HEADER = {"FileName", "RDUid", "companyid", "directory", "lastuploadtime", "retrycount", "lasterror"};
    public static final String AWS_FILE_NAME = "AWS.csv";

    public AWSUpload(String filename, String rduid, long companyid, String directory) {
        this.filename = filename;
        this.rduid = rduid;
        this.companyid = companyid;
        this.directory = directory;
        // Backdates the last attempt by the AWS retry timeout less 20000 ms, leaving a new entry
        // 20 seconds short of that timeout.
        this.lastuploadtime=System.currentTimeMillis()-Globals.AWSRetryTimeout+20000;
        this.retrycount = 0;
        this.lasterror = "";
    }

        public AWSUpload(String filename, long companyid) {
        this.filename = filename;
        this.rduid = "";
        this.companyid = companyid;
        this.directory = "";
        this.lastuploadtime=System.currentTimeMillis()-Globals.AWSRetryTimeout+20000;
        this.retrycount = 0;
        this.lasterror = "";
    }

    /**
     * Reads the seven columns by position with directory fourth, matching the order getArray
     * writes.
     */
    public AWSUpload(CSVRecord record) {
        int i = 0;
        filename = record.get(i++);
        rduid = record.get(i++);
        companyid = Long.parseLong(record.get(i++));
        directory = record.get(i++);
        lastuploadtime = Long.parseLong(record.get(i++));
        retrycount = Integer.parseInt(record.get(i++));
        lasterror = record.get(i++);

    }

    /**
     * An exception escaping the upload counts as a failed attempt and is saved; one waiting thread
     * is then woken whatever the result.
     */
    public void run() {
        try {
            UploadAWSFile();
        } catch (Exception ex) {
            Main.getLogger().error("UploadAWSFile : ", ex);
            lasterror = ex.toString() + " : " + ex.getStackTrace()[0].toString();
            retrycount++;
            lastuploadtime = System.currentTimeMillis();
            Main.uploader.WriteAWSCsv();
        }
        synchronized (this) {
            notify();
        }
    }

    public List getArray() {
        List datarecord = new ArrayList();
        datarecord.add(filename);
        datarecord.add(rduid);
        datarecord.add(companyid);
        datarecord.add(directory);
        datarecord.add(lastuploadtime);
        datarecord.add(retrycount);
        datarecord.add(lasterror);
        return datarecord;
    }

    public void UploadAWSFile() {
        File file = new File(filename);
        Terminal term = Terminal.getTerminalbyId(rduid);
        CompanySettings settings;
        if (term == null) {
            logger = Main.getLogger();
            settings = Main.MainCompany.getSettings();
        } else {
            logger = term.getLogger();
            settings = term.getCompany().getSettings();
        }
        MainConnection socket;
        socket = Main.Mainconnection;
        socket.SendNotification(Globals.Stringformat(Main.messages.getString("TryingToUploadToAWS"), filename), term);

        file = new FindFile(file, settings).locatefile();
        if (file == null) {
            Error(socket, term, Main.messages.getString("FileNotFound") + ":" + filename);
            Main.uploader.WriteAWSCsv();
            return;
        }
        String uploadPath = "";
        // With separate directories the key takes the parent folder name as a prefix:
        // /data/Truck1/a.ddd becomes Truck1/a.ddd, and without them it is a.ddd.
        if (settings.getSeparateDir()) {
            uploadPath = file.getParentFile().getName() + "/";
        }
        uploadPath += file.getName();

        if (UploadAWSFile(file, uploadPath, logger, term, settings, socket)) {
            Main.uploader.AWSUploads.remove(this);
        }
        Main.uploader.WriteAWSCsv();
    }

    private void Error(MainConnection socket, Terminal term, String error) {
        lasterror = error;
        socket.SendError(lasterror, term);
        // Every failure here, first or later, stamps the current time, with no shorter first retry
        // as in the HTTP upload.
        retrycount++;
        lastuploadtime = System.currentTimeMillis();

    }

    public boolean UploadAWSFile(File file, String uploadPath, Logger logger, Terminal term, CompanySettings settings, MainConnection socket) {

        String FileName = file.getName();

        try {
            // If file exists and is readable
            if (file.exists() && file.canRead()) {
                amazonS3Client = AmazonS3ClientBuilder.standard()
                        .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(settings.getS3AccessKey(), settings.getS3SecretKey())))
                        .withRegion(Regions.fromName(settings.getS3Region()))
                        .build();

                // Check if the configured bucket doesn't exist
                if (!isItAnExistingBucket(settings.getS3Bucket())) {
                    // Creating the bucket
                    amazonS3Client.createBucket(settings.getS3Bucket());
                }
                // Uploading file
                uploadPath = uploadPath.replace("\\", "/");
                // Keys use forward slashes, hence the backslash replace above. When an object
                // already exists under the key, nothing is uploaded and only a warning is sent,
                // yet the entry still counts as done.
                if (!amazonS3Client.doesObjectExist(settings.getS3Bucket(), uploadPath)) {
                    amazonS3Client.putObject(new PutObjectRequest(settings.getS3Bucket(), uploadPath, file));
                    // After a successful put, the local file may be moved to the configured
                    // folder, under a subfolder named from the cleaned directory when separate
                    // directories are on; a failed move sends an error but does not fail the
                    // upload.
                    if (settings.isS3MoveFiles()) {
                        String movename = settings.getS3MoveFilesDirectory();
                        if (settings.getSeparateDir()) {
                            movename = movename + Globals.ReplaceSpecialChars(directory) + File.separator;
                        }
                        movename = movename + FileName;
                        File res = socket.move(file.getPath(), movename);
                        if (res != null) {
                            socket.SendSuccess(Main.messages.getString("DownloadedFileMovedToUploadedFolder"), term);
                        } else {
                            socket.SendError(Globals.Stringformat(Main.messages.getString("TachographDownloadedCouldntMoveToUploadedFolder"), FileName), term);
                        }
                    }
                    socket.SendSuccess(Globals.Stringformat(Main.messages.getString("UploadedToAWS"), FileName), term);
                } else {
                    socket.SendWarning(Globals.Stringformat(Main.messages.getString("NoNewFileAWS"), FileName), term);
                }
                // The entry leaves the upload list here, before true is returned.
                Main.uploader.AWSUploads.remove(this);
  
                return true;
            } else {
                Error(socket, term, Main.messages.getString("FileNotFound") + ":" + FileName);
                return false;
            }
        } catch (AmazonServiceException ex) {
            // The three catch clauses differ only in the message: a service error or any other
            // exception reports an upload failure for the file, and a client-side SDK error
            // reports a connection failure.
            Error(socket, term, Globals.Stringformat(Main.messages.getString("CouldntUploadeToAWS"), settings.getS3Region(), file.getName()));
            logger.error(null, ex);
            Ex=ex;
            return false;
        } catch (SdkClientException ex) {
            Error(socket, term, Globals.Stringformat(Main.messages.getString("CouldntConnectToAWS"), settings.getS3Region()));
            logger.error(null, ex);
            Ex=ex;
            return false;
        } catch (Exception ex) {
            Error(socket, term, Globals.Stringformat(Main.messages.getString("CouldntUploadeToAWS"), settings.getS3Region(), file.getName()));
            logger.error(null, ex);
            Ex=ex;
            return false;
        }

    }

    /**
     * Lists the account's buckets and matches the name exactly; a null or empty list means the
     * bucket is not found.
     */
    private boolean isItAnExistingBucket(String bucketName) {
        List<Bucket> buckets = amazonS3Client.listBuckets();
        if (buckets != null && !buckets.isEmpty() && buckets.stream().anyMatch(bucket -> (bucketName.equals(bucket.getName())))) {
            return true;
        }
        return false;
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

    public void setRetryCount(int retrycount) {
        this.retrycount = retrycount;
    }

    /**
     * @return the Ex
     */
    public Exception getEx() {
        return Ex;
    }
}
