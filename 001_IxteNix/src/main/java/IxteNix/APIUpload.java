/*
 * Holds one pending upload of a file to a remote HTTP service and performs it when run on a worker
 * thread. The upload first sends an OPTIONS probe and follows any Location header it returns. It
 * then POSTs the file as multipart form data and reads a JSON verdict. Failures that reach a
 * clause in the upload methods go through Error, which records the message, bumps the retry count
 * and resets the last attempt time. Each entry is saved as a CSV row, which getArray writes and
 * the CSVRecord constructor reads in API_FILE_HEADER order; a success removes the entry from
 * Main.uploader.APIUploads before the CSV is rewritten.
 */
package IxteNix;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketTimeoutException;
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
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;

public class APIUpload implements Runnable{
    private final String filename;
    private final String rduid;
    private final long companyid;
    /**
     * Time in milliseconds of the last attempt, moved by Error and run; with retrycount it is
     * written to the CSV and can also be set from outside.
     */
    private long lastuploadtime;
    private int retrycount;
    private String lasterror;

    class login{
        String username = Settings.getUsername();
        String password = Settings.getPassword();
    }

    /**
     * Column names in the same order that getArray fills a row and the CSVRecord constructor reads
     * one; changing one of the three orders without the others shifts every field.
     */
    public static final String[] API_FILE_HEADER = { "FileName","RDUid","companyid","lastuploadtime","retrycount","lasterror" };
    public static final String API_FILE_NAME = "API.csv";

   
	public APIUpload(String filename) {
		this.filename=filename;
		// A companyid of -1, like any value not above zero, makes the upload send userId instead
		// of clientId.
		this.companyid=-1;
		this.rduid="";
                // Backdates the last attempt by the retry timeout less 20000 ms, so the entry
                // starts out 20 seconds short of that timeout: with a timeout of 600000, an entry
                // made at time T reads T-580000.
                this.lastuploadtime=System.currentTimeMillis()-Globals.APIRetryTimeout+20000;
                this.retrycount=0;
                this.lasterror="";
	}
	
	public APIUpload(String filename,String rduid, long companyid) {
		this.filename=filename;
		this.rduid=rduid;
		this.companyid=companyid;
                this.lastuploadtime=System.currentTimeMillis()-Globals.APIRetryTimeout+20000;
                this.retrycount=0;
                this.lasterror="";
	}
        
        /**
         * Rebuilds an entry from a saved CSV row by position; a row with fewer than six columns,
         * or a non-numeric id, time or count, makes get or parse throw.
         */
        public APIUpload(CSVRecord record) {
            int i=0;
            filename=record.get(i++);
            rduid=record.get(i++);
            companyid=Long.parseLong(record.get(i++));
            lastuploadtime=Long.parseLong(record.get(i++));
            retrycount=Integer.parseInt(record.get(i++));
            lasterror=record.get(i++);
            
        }
        /**
         * Any exception that escapes the upload is recorded as a failed attempt: the message with
         * its top stack frame, one more retry, the time set to now, and the CSV saved.
         */
        public void run(){
        	try {
					UploadAPIFile();
				} catch (Exception ex) {
					Main.getLogger().error("UploadAPIFile : ",ex);
				
                	lasterror = ex.toString() + " : " + ex.getStackTrace()[0].toString();
                	retrycount++;
                	lastuploadtime = System.currentTimeMillis();
                	Main.uploader.WriteAPICsv();
				}
        	// Wakes one thread waiting on this entry's monitor on success and failure alike;
        	// notify must be called while holding this monitor or it throws
        	// IllegalMonitorStateException.
        	synchronized(this){
        		notify();
        	}
                
        }
	 /**
	  * Returns the row to save in API_FILE_HEADER order, with the numbers boxed as Long and
	  * Integer values.
	  */
	 public List getArray() {
	     List datarecord = new ArrayList();
	     datarecord.add(filename);
	     datarecord.add(rduid);
	     datarecord.add(companyid);
	     datarecord.add(lastuploadtime);
	     datarecord.add(retrycount);
	     datarecord.add(lasterror);
	     return datarecord;
	 }
   
    
    public void UploadAPIFile() {
        File file = new File(filename);
        // When no terminal matches rduid, logging and settings fall back to the main company and
        // messages are sent with a null terminal.
        Terminal term = Terminal.getTerminalbyId(rduid);
        Logger logger;
        MainConnection socket;
        CompanySettings settings;
        if(term==null){
           logger=Main.getLogger();
           settings=Main.MainCompany.getSettings();
        }else{
           logger = term.getLogger();
           settings=term.getCompany().getSettings();
        }
        socket=Main.Mainconnection;
        socket.SendNotification(Globals.Stringformat(Main.messages.getString("TryingToUploadToTachosafe"),filename),term);
    	    
        // FindFile may return another path for the same file, or null when none is found; null
        // counts as a failed attempt.
        file = new FindFile(file, settings).locatefile();
        if(file == null){
           logger.error("FindFile: File not found");
           Error(socket,term,Main.messages.getString("FileNotFound") + ":" + filename);
           Main.uploader.WriteAPICsv();
               return;
        }      
        // Only a true result drops the entry from the upload list; the CSV is written either way
        // so the new retry count and error are kept.
        if(UploadAPIFile(file, logger, term, rduid,socket))
            Main.uploader.APIUploads.remove(this);
        Main.uploader.WriteAPICsv();
        
    }
private void Error(MainConnection socket,Terminal term,String error){
      lasterror=error;
      socket.SendError(lasterror, term);
      // The first failure sets the time APIFirstRetryTimeout further back and later failures stamp
      // the current time. With a first-retry value of 60000, a first failure at T stores T-60000
      // and a second failure at U stores U.
      if(retrycount==0){
          lastuploadtime = System.currentTimeMillis() - Globals.APIFirstRetryTimeout;
      }else{
          lastuploadtime = System.currentTimeMillis();
      }
      retrycount++;  
}




    /**
     * Returns true only when the service answers result OK; each false path goes through Error, so
     * the caller only has to remove the entry on true.
     */
    private boolean UploadAPIFile(File file, Logger logger, Terminal term, String terminalid,MainConnection socket) {

        String url = Settings.getUploadeToTachosafeURL();
        url += "/TachoSafe/fileUpload";
        
        String FileName=file.getName();

        // LaxRedirectStrategy lets the client follow redirects for POST as well as for GET and
        // HEAD.
        HttpClient httpclient = HttpClientBuilder.create().setRedirectStrategy(new LaxRedirectStrategy()).build();
        HttpPost httpPost = null;
        HttpOptions httpOptions;
        HttpEntity reqEntity;
        String responseJSON;

        try {
            if ((!file.exists()) || (!file.canRead())) {
                logger.error("File: " + file.getAbsolutePath() + " exist: " + file.exists() + " can read:"  + file.canRead());
                Error(socket,term, Main.messages.getString("FileNotFound") + ":" + FileName);
                return false;
            }
            HttpClientContext context = HttpClientContext.create();
            httpOptions = new HttpOptions(url);
            // The OPTIONS probe checks access and the target before the file is sent; 301 and 302
            // are accepted here, and a Location header they carry becomes the POST target.
            HttpResponse response = httpclient.execute(httpOptions, context);


            int code = response.getStatusLine().getStatusCode();
            if (code == 401) {
                Error(socket,term, Globals.Stringformat(Main.messages.getString("CouldntAuthentificateToTachosafe"), Settings.getUploadeToTachosafeURL()));
                return false;
            }   
                   
            if (code != 200 && code != 301 && code != 302) {
                Error(socket,term, Globals.Stringformat(Main.messages.getString("CouldntUploadeToTachosafe"), "", FileName));
                logger.error(response.toString());
                try {
                    logger.error(new BasicResponseHandler().handleResponse(response));
                } catch (IOException ex) {
                    logger.error("",ex);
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
            if (companyid > 0) {
                MultiEntity.addTextBody("clientId", Long.toString(companyid));
            } else {
                MultiEntity.addTextBody("userId", Long.toString(Main.UserId));
            }
            MultiEntity.addTextBody("terminalMac", terminalid);
            MultiEntity.addTextBody("source", String.valueOf(Globals.UploadSource));
            reqEntity = MultiEntity.build();

            httpPost.setEntity(reqEntity);
            // Allows 30 s to connect and 300 s of silence between data packets, so a slow large
            // upload is not cut off while bytes keep flowing.
            RequestConfig params = RequestConfig.custom().setConnectTimeout(30 * 1000).setSocketTimeout(300 * 1000).build();
            httpPost.setConfig(params);
            // Send the request
            response = httpclient.execute(httpPost);
            code = response.getStatusLine().getStatusCode();
            if (code == 401) {
                Error(socket,term, Globals.Stringformat(Main.messages.getString("CouldntAuthentificateToTachosafe"), Settings.getUploadeToTachosafeURL()));
                return false;
            }
               if (code != 200) {
                Error(socket,term, Globals.Stringformat(Main.messages.getString("CouldntUploadeToTachosafe"), "", FileName));
                logger.error(response.toString());
                try {
                    logger.error(new BasicResponseHandler().handleResponse(response));
                } catch (IOException ex) {
                    return false;
                }
                return false;
            }
            // handleResponse returns the body as text; it throws for a status of 300 or above,
            // which the 200 check has already ruled out.
            responseJSON = new BasicResponseHandler().handleResponse(response);
            if (responseJSON == null) {
                Error(socket,term, Globals.Stringformat(Main.messages.getString("CouldntUploadeToTachosafe"), "", FileName));
                logger.error(response.toString());
                return false;
            }
        } catch (FileNotFoundException ex) {
            if (httpPost != null) {
                httpPost.abort();
            }
            logger.error("FileNotFoundException", ex);
            Error(socket,term, Main.messages.getString("FileNotFound") + ":" + FileName);
            return false;
        } catch (org.apache.http.conn.ConnectTimeoutException ex) {
            Error(socket,term, Globals.Stringformat(Main.messages.getString("ConnectionTimeoutTachosafe"), Settings.getUploadeToTachosafeURL()));
            if (httpPost != null) {
                httpPost.abort();
            }
            return false;
        } catch (java.net.SocketTimeoutException ex) {
            Error(socket,term, Globals.Stringformat(Main.messages.getString("FileUploadTimeoutTachosafe"), Settings.getUploadeToTachosafeURL()));
            if (httpPost != null) {
                httpPost.abort();
            }
            return false;
            
        } catch (IOException | UnsupportedOperationException ex) {
            Error(socket,term, Globals.Stringformat(Main.messages.getString("CouldntConnectToTachosafe"), Settings.getUploadeToTachosafeURL()));
            logger.error(null, ex);
            if (httpPost != null) {
                httpPost.abort();
            }
            return false;
        } finally {
            // The client and its connections are made for this one attempt.
            HttpClientUtils.closeQuietly(httpclient);
        }

        // Reached only when the try block did not return, so httpPost is set and responseJSON
        // holds the body.
        httpPost.completed();
        String result = null;
        try {
            Gson gson = new Gson();
            // A body with no JSON content gives a null object, and a missing fileType or newFile
            // key gives null from get; calls on these throw into the catch below, which treats
            // them as a failed upload.
            JsonObject json = gson.fromJson(responseJSON, JsonObject.class);
            if (json.get("result") == null) {
                Error(socket,term, Globals.Stringformat(Main.messages.getString("CouldntUploadeToTachosafe"), "", FileName));
                logger.error(responseJSON);
                Main.getLogger().error(responseJSON);
                return false;
            } else {
                result = json.get("result").getAsString();
            }
            String filetype;
            // A fileType of 1 or 2 maps to a localised name used in the messages; any other value
            // leaves the name empty.
            switch (json.get("fileType").getAsInt()) {
                case 1:
                    filetype = Main.messages.getString("Tachograph");
                    break;
                case 2:
                    filetype = Main.messages.getString("DriverCard");
                    break;
                default:
                    filetype = "";
                    break;
            }
            if (result.equals("OK")) {
                // A new file and one the service already had both count as success and end
                // retries; only the message sent differs.
                if (json.get("newFile").getAsBoolean()) {
                    socket.SendSuccess(Globals.Stringformat(Main.messages.getString("UploadedToTachosafe"), filetype, FileName),term);
                    return true;
                } else {
                    socket.SendWarning(Globals.Stringformat(Main.messages.getString("NoNewFile"), filetype, FileName),term);
                    return true;
                }
            } else {
                Error(socket,term, Globals.Stringformat(Main.messages.getString("CouldntUploadeToTachosafe"), filetype, FileName));
                logger.error("Result : " + result + " responseJSON : " + responseJSON);
                Main.getLogger().error("Result : " + result + " responseJSON : " + responseJSON);
                // A Signature Error result drops the entry at once so it is not retried, yet false
                // is still returned.
                if(result.equalsIgnoreCase("Signature Error"))
                    Main.uploader.APIUploads.remove(this);
                return false;
            }
       } catch (Exception ex) {
        	Error(socket,term, Globals.Stringformat(Main.messages.getString("CouldntUploadeToTachosafe"),"", FileName));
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

    public void setRetryCount(int retrycount) {
        this.retrycount = retrycount;
    }

   
}
