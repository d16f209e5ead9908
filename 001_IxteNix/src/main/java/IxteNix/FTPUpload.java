/*
 * One queued upload of a downloaded file to the company's FTP, FTPS or SFTP server, run on a
 * thread through run(). Fields mirror the CSV columns in FTP_FILE_HEADER, and getArray and the
 * CSVRecord constructor write and read them in that order, so the queue can be saved by
 * Main.uploader.WriteFTPCsv. UploadFTPFile picks the logger and settings, locates the file,
 * uploads it and optionally moves it, then removes itself from the uploader's list on success.
 * Failures are recorded through Error, which stores the message, bumps the retry count and stamps
 * the time.
 */
package IxteNix;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.SSLException;

import org.apache.commons.csv.CSVRecord;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.TrustManagerUtils;
import org.slf4j.Logger;

public class FTPUpload implements Runnable  {

    private final String filename;
    /**
     * Empty rduid means no terminal, which makes UploadFTPFile fall back to the main logger and
     * main company settings.
     */
    private final String rduid;
    private final long companyid;
    private final String directory;
    /*last upload time*/
    private long lastuploadtime;
    /*retries is incremented every time the file couldnt be uploaded*/
    private int retrycount;
    /*last error message*/
    private String lasterror;
    
    /**
     * A new client is created on every FTP or FTPS attempt; the SFTP path does not use it.
     */
    private FTPClient ftp;
    
    /**
     * The column order must match getArray and the positional reads in the CSVRecord constructor,
     * or saved entries load into the wrong fields.
     */
    public static final String[] FTP_FILE_HEADER = {"FileName","RDUid","companyid","directory",
                                                    "lastuploadtime","retrycount","lasterror"};
    public static final String FTP_FILE_NAME = "FTP.csv";
    
    
    public FTPUpload(String file, long compid){
        filename = file;
        rduid = "";
        companyid=compid;
        directory="";
        // Dates the entry as if its last attempt happened FTPRetryTimeout minus 20 seconds ago;
        // with a hypothetical 600000 ms timeout, that is 580 seconds in the past.
        lastuploadtime=System.currentTimeMillis()-Globals.FTPRetryTimeout+20000;
        retrycount=0;
        lasterror="";
    }
    
    public FTPUpload(String file, String rduiid, long compid, String dir){
        filename = file;
        rduid = rduiid;
        companyid=compid;
        directory=dir;
        lastuploadtime=System.currentTimeMillis()-Globals.FTPRetryTimeout+20000;
        retrycount=0;
        lasterror="";
    }
    
    /**
     * Reads columns by position in FTP_FILE_HEADER order; a short record or a non-numeric id, time
     * or count throws.
     */
    public FTPUpload(CSVRecord record) {        
        int i=0;
        filename = record.get(i++);
        rduid = record.get(i++);
        companyid = Long.parseLong(record.get(i++));
        directory = record.get(i++);
        lastuploadtime = Long.parseLong(record.get(i++));
        retrycount = Integer.parseInt(record.get(i++));
        lasterror=record.get(i++);
    }
    
    @Override
    public void run(){
        try{
            UploadFTPFile();
        } catch ( Exception ex ){
            Main.getLogger().error("UploadFTPFile : ",ex);
            Error(Main.getLogger(), ex.toString()+" : "+ex.getStackTrace()[0].toString());
            Main.uploader.WriteFTPCsv();
        }
        
        synchronized (this) {
            notify();
        }
    }
    
    /**
     * Numbers are added as boxed Long and Integer values in header order, so the CSV round-trips
     * through the CSVRecord constructor.
     */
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
    
    public void UploadFTPFile(){
        java.io.File file = new java.io.File(filename);
        final String FileName = file.getName();
        final Terminal term = Terminal.getTerminalbyId(rduid);
        final Logger logger;
        final MainConnection socket;
        final CompanySettings settings;
        // Without a terminal, the main logger and main company settings are used; either way
        // notifications go over the main connection.
        if ( term == null ) {
            logger = Main.getLogger();
            socket = Main.Mainconnection;
            settings = Main.MainCompany.getSettings();
        }else {
            logger = term.getLogger();
            socket = Main.Mainconnection;
            settings = term.getCompany().getSettings();
        }

        socket.SendNotification(
                Globals.Stringformat(Main.messages.getString("TryingToUploadToFTP"),filename),term);
        
        // FindFile may return a different path from the stored filename, based on the settings;
        // null means the file could not be found, which counts as a failed attempt.
        file = new FindFile(file,settings).locatefile();
        if ( file == null ){
            Error(logger,Main.messages.getString("FileNotFound")+":"+filename);
            Main.uploader.WriteFTPCsv();
            return;
        }

        if ( UploadFTPFile(file, logger, settings) ) {/*success*/
            
            socket.SendSuccess(Main.messages.getString("DownloadedFileUploadedToFTP")+" : "+FileName, term);

            // The move target is the move directory, plus the sanitised directory and a separator
            // when separate directories are enabled, plus the bare file name. For example, "done/"
            // with directory "FleetA" and file "x.ddd" gives "done/FleetA/x.ddd".
            if ( settings.isFTPMoveFiles() )  {
                String ftpname = settings.getFTPMoveDirectory();
                if ( settings.getSeparateDir() ){
                    ftpname += Globals.ReplaceSpecialChars(directory)+java.io.File.separator;
                }
                ftpname += FileName;
                if ( socket.move(file.getPath(), ftpname) != null ){/*the tachograph file has been moved*/
                    socket.SendSuccess(Main.messages.getString("DownloadedFileMovedToUploadedFolder"), term);
                } else{/*file could not be moved*/
                    socket.SendError(
                            Globals.Stringformat(Main.messages.getString("TachographDownloadedCouldntMoveToUploadedFolder"),FileName),term);
                }
            }        
            // Removal happens before saving so the CSV no longer lists this entry; on failure the
            // entry stays with its updated retry count and error.
            Main.uploader.FTPUploads.remove(this);
            Main.uploader.WriteFTPCsv();
        } else {
            socket.SendError(
                            Globals.Stringformat(Main.messages.getString("TachographDownloadedCouldntUploadeToFTP"),FileName),term);
            Main.uploader.WriteFTPCsv();
        }
    }

    /**
     * Every failure path calls this, so lasterror, retrycount and lastuploadtime always describe
     * the most recent failed attempt.
     */
    private void Error(Logger logger,String error) {
        lasterror=error;
        logger.error(lasterror);
        retrycount++;
        lastuploadtime=System.currentTimeMillis();
    }
    
    /* protocol: 0 = FTP, 1 = FTPS, 2 = SFTP with password, 3 = SFTP with private key */
    public boolean UploadFTPFile(java.io.File file, Logger logger,CompanySettings settings) {
        // Any protocol value other than 0 to 3 is rejected before a connection is tried.
        if ( settings.getFTPProtocol() != 0 && settings.getFTPProtocol() != 1 &&
             settings.getFTPProtocol() != 2 && settings.getFTPProtocol() != 3    ) {
            Error(logger,Globals.Stringformat("Unknown FTP protocol : {0}", Integer.toString(settings.getFTPProtocol())));
            return false;
        }
        if ( settings.getFTPProtocol() == 0 ||
             settings.getFTPProtocol() == 1  )    {
            
            if ( settings.getFTPProtocol() == 0 )
                ftp = new FTPClient();
            else {
                // The implicit or explicit TLS mode comes from the settings; the server
                // certificate is validated and its host name checked against the endpoint.
                final FTPSClient ftps = new FTPSClient(settings.isFTPImplicit());
                ftps.setTrustManager(TrustManagerUtils.getValidateServerCertificateTrustManager());
                ftps.setEndpointCheckingEnabled(true);
                ftp = ftps;
            }
            try {
                ftp.setDataTimeout(Duration.ofMinutes(5));
                ftp.setCharset(StandardCharsets.UTF_8);
                ftp.setControlEncoding("UTF-8");
                ftp.setAutodetectUTF8(true);
                ftp.connect(settings.getFTPHostName(),settings.getFTPPort());
                // The socket timeout applies to the open socket, so it has to follow connect.
                ftp.setSoTimeout(5*60*1000);
                ftp.setFileType(FTPClient.BINARY_FILE_TYPE);
                
                int reply = ftp.getReplyCode();
                logger.info("Received Reply from FTP Connection:{}", reply);
                // The OPTS UTF8 reply is only logged, so a server that rejects it still proceeds
                // to login.
                ftp.sendCommand("OPTS UTF8 ON");
                reply = ftp.getReplyCode();
                logger.info("Received Reply from OPTS UTF8 ON:{}", reply);
        
                if ( settings.isFTPUsePassive() ) {
                    ftp.enterLocalPassiveMode();
                    logger.info("Enter Local Passive Mode");
                }
                // Success is judged by the reply code below rather than by login's return value.
                ftp.login(settings.getFTPUserName(), settings.getFTPPassword());
        
                reply = ftp.getReplyCode();
                logger.info("Received Reply from FTP Login:{}", reply);
        
                if (!FTPReply.isPositiveCompletion(reply)) {
                    String replyString = ftp.getReplyString();
                    ftp.logout();
                    ftp.disconnect();
                    Error(logger,Globals.Stringformat("Could not login to FTP server response code : {0} : {1}", Integer.toString(reply),replyString));
                    return false;
                }
            
                ftp.setFileType(FTPClient.BINARY_FILE_TYPE);

                // Stored file names are relative to this working directory, so a failed change
                // aborts before any upload.
                ftp.changeWorkingDirectory(settings.getFTPPpath());
                reply = ftp.getReplyCode();

                logger.info("Received Reply from FTP changeWorkingDirectory to {}:{}", settings.getFTPPpath(), reply);
        
                if (!FTPReply.isPositiveCompletion(reply)) {
                    ftp.logout();
                    ftp.disconnect();
                    Error(logger,Globals.Stringformat("Could not connect to FTP server response code : {0} : {1}", Integer.toString(reply),ftp.getReplyString()));
                    return false;
                }
                
                InputStream in= new FileInputStream(file);
                // The remote name is the local file's last path element only.
                String ftpfilename = (file.toPath().getFileName().toString());

                logger.info("Filename: {}",filename);
                logger.info("FTPfilename {}",ftpfilename);

                ftp.storeFile(ftpfilename, in);
                reply = ftp.getReplyCode();
                logger.info("Received Reply from FTP storeFile:{}", reply);
        
                if (!FTPReply.isPositiveCompletion(reply)) {
                    ftp.logout();
                    ftp.disconnect();
                    in.close();
                    Error(logger,Globals.Stringformat("Could not uploade file to FTP server response code : {0} : {1}", Integer.toString(reply),ftp.getReplyString()));
                    return false;
                }
                ftp.logout();
                ftp.disconnect();
                in.close();
                return true;
            } catch ( SSLException e ) {
                if (ftp.isConnected()) {
                    try {
                        ftp.disconnect();
                    } catch (IOException f) {
                        logger.error("Could not disconnect from FTP server.",f);
                    }
                }
                
                if ( ftp.getReplyCode() == 530){
                    logger.error("FTPS not supported on the provided host.");
                    Error(logger,Main.messages.getString("FTPSNotSupported"));
                }
                else {
                    logger.error("Could not connect to FTP server.",e);
                    Error(logger,e.getMessage());
                }
                return false;
            } catch ( Exception e ){
                if (ftp.isConnected()) {
                    try {
                        ftp.disconnect();
                    } catch (IOException f) {
                        logger.error("Could not disconnect from FTP server.",f);
                    }
                }
                
                logger.error("Could not connect to FTP server.",e);
                Error(logger,e.getMessage());
                return false;
            }
            
        } else {
            /* SFTP here */
            JSch jsch = new JSch();
            Session session = null;
            ChannelSftp channelSftp = null;
            try {
                // Protocol 3 authenticates with the configured private key and protocol 2 with the
                // password.
                if ( settings.getFTPProtocol() == 3 )    {
                    jsch.addIdentity(settings.getFTPPrivatekey());
                    logger.info("Private key added.");
                }
                session = jsch.getSession(settings.getFTPUserName(), settings.getFTPHostName(), settings.getFTPPort());
                logger.info("Session created.");
                if ( settings.getFTPProtocol() == 2 ){
                    session.setPassword(settings.getFTPPassword());
                }
                // The server's host key must be in the user's known_hosts file, as OpenSSH keeps it.
                jsch.setKnownHosts(System.getProperty("user.home") + File.separator + ".ssh" + File.separator + "known_hosts");
                Properties config = new Properties();
                // With strict checking, a host missing from known_hosts or with a changed key
                // makes connect throw a JSchException, which is recorded as a failure.
                config.put("StrictHostKeyChecking", "yes");
                session.setConfig(config);
                session.connect();
                channelSftp = (ChannelSftp) session.openChannel("sftp");
                channelSftp.connect();
                logger.info("Shell channel connected.");

                // The path and name are joined without a separator, so "/in/" with "x.ddd" gives
                // "/in/x.ddd" but "/in" gives "/inx.ddd".
                channelSftp.put(file.getAbsolutePath(), settings.getFTPPpath()+file.getName());
                logger.info("File uploaded");
                
            } catch (JSchException | SftpException ex) {
                logger.error("Could not connect to SFTP server.",ex);
                Error(logger,ex.getMessage());
                return false;
            } finally {
                // The channel and session are closed whether or not the put succeeded; true is
                // returned only when no exception occurred.
                if ( channelSftp != null)    {
                    channelSftp.disconnect();
                    channelSftp.exit();
                }
                if ( session != null){
                    session.disconnect();
                }
            }
            return true;
        }
    }
    
    public long getLastuploadtime(){
        return lastuploadtime;
    }
    
    public String getFilename(){
        return filename;
    }
    
    /**
     * The uploader can reset the retry count through setRetryCount; Error is the only place in
     * this class that increments it.
     */
    public int getRetryCount(){
        return retrycount;
    }
    
    public void setRetryCount(int retrycount){
        this.retrycount=retrycount;
    }
    
    public String getlasterror(){
        return lasterror;
    }
}
