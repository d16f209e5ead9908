package IxteNix;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;

import org.slf4j.Logger;

public class TachographRemote implements Runnable {
    private Terminal term;
    private byte[] resp;
    private long downloaddays;
    private byte seq;
    private long cdsize;
    private TachoParser tachoParser;
    public State state;
    public Logger logger;

    // Switches between the secure and the unsecure server port after a failed connection.
    private void checkServerSettings() {
        // The port switch only applies to this host. There, 4040 is paired with unsecure and 4044
        // with secure. Any other host only has its secure flag toggled, and its port is kept.
        if ( Settings.getServerName().equals("tacho-server.example") ) {
            if ( Settings.isSecure() ) {
                if ( Settings.getServerPort() == 4040 ) {
                    logger.info("Terminal Port insecure but secure checked changing port to secure.");
                    Settings.setServerPort(4044);
                }
                else
                if ( Settings.getServerPort() == 4044 ) {
                    logger.info("Secure not responding changing to unsecure port.");
                    Settings.setServerPort(4040);
                    Settings.setSecure(false);
                }
            }
            else {
                // Here the port is already the secure one, so only the flag changes.
                if ( Settings.getServerPort() == 4044 ) {
                    logger.info("Terminal port secure but secure unchecked checking secure.");
                    Settings.setSecure(true);
                }
                else
                if ( Settings.getServerPort() == 4040 ) {
                    logger.info("Unsecure not responding changing to secure port.");
                    Settings.setServerPort(4044);
                    Settings.setSecure(true);
                }
            }
        }
        else {
            Settings.setSecure(!Settings.isSecure());
        }
    }
    private void ClearDownload( Terminal term ) {
        term.clearDownload();
        term.setCompanydownload(false);
        term.setWebinitializeddownload(false);
        term.setManualdownload(false);
        term.setDontupdatedownloaddate(false);
        // These defaults turn events, faults and technical data back on for the next download.
        term.setDownloadeventsandfaults(true);
        term.setDownloadtechnicaldata(true);
    }
    
    private void ProcessStatus() {
        try {
            term.setDownloadstatus(new Status(resp, term));
            // The dongle check runs before any state-specific handling, so it applies in every
            // state.
            if ( term.isFrontdownload() && term.getDownloadstatus().getError().isBlueToothDongle() ) {
                SendError(Main.messages.getString("BlueToothDongleNotFound"));
            }
            else
                if ( state == State.ReadStatus ) {
                    if ( term.getDownloadstatus().isActivityDownloadError() ) {
                        SendError(Globals.Stringformat(Main.messages.getString("ProbablyDamagedActivity"), term.getDownloadstatus().getcurrentDownloadTimeFormated()));
                        if ( downloaddays != 0 ) {
                            long datetime = term.getDownloadstatus().getcurrentDownloadTime() / 1000;
                            logger.info("datetime: " + datetime );
                            if ( term.getDownloadfrom() < datetime && datetime < term.getDownloadto() ) {
                                // The retry range ends one day before the damaged day. With from =
                                // 1,000,000 and a damaged timestamp of 1,432,000, the new range is
                                // 1,000,000 to 1,345,600. The value is in seconds because the
                                // status time is divided by 1000.
                                setDownloadTachogaph(term.getDownloadfrom(), datetime - 86400 );
                            }
                            else {
                                // When the damaged day is the first or second second-aligned day
                                // of the range, no earlier part is left to keep, so the retry
                                // starts one day after it and runs to the old end.
                                if ( term.getDownloadfrom() == datetime || term.getDownloadfrom() + 86400 == datetime ) {
                                    setDownloadTachogaph(datetime + 86400, term.getDownloadto() );
                                }
                            }
                        }
                        else {
                            DisplayError(Main.messages.getString("PleaseCheckTachograph"));
                        }
                    }
                    else
                    if ( term.getDownloadstatus().isRemodeDownloadUnhadledError() ) {
                        SendWarning(Globals.Stringformat(Main.messages.getString("DownloadUnknownError"), Globals.getHexString(term.getDownloadstatus().getNegativeResponse())));
                        byte[] nr = {(byte) 0x7f, (byte) 0x36, (byte) 0x93 };
                        if ( Arrays.equals(term.getDownloadstatus().getNegativeResponse(), nr ) ) {
                            if ( term.isDownloadInterfaceVersion() ) {
                                term.setDownloadInterfaceVersion(false);
                                SendWarning(Globals.Stringformat(Main.messages.getString("DownloadTachographWithoutInterfaceVersion" )));
                                // This fallback runs at most once, because the interface-version
                                // flag is cleared first. It then returns to
                                // CloseRemoteAuthentication so the download is retried.
                                state = State.CloseRemoteAuthentication;
                            }
                        }
                    }
                }
                else
                if ( term.getDownloadstatus().LogFileUploading() ) {
                    term.setStatusMsg(Terminal.MessageType.Info, term.getDownloadstatus().getUploadLogFileProgress());
                }
                else
                    if ( term.getDownloadstatus().Downloading() &&
                            term.getDownloadstatus().TerminalStatus() != Status.Terminal_Status.STATE_DOWNLOADED &&
                            term.getDownloadstatus().TerminalStatus() != Status.Terminal_Status.STATE_DOWNLOADED_ROAMING) {
                        term.setStatusMsg(Terminal.MessageType.Info, term.getDownloadstatus().getDownloadProgress());
                        term.setStatusMsg(Terminal.MessageType.Info, term.getDownloadstatus().getDownloadSize());
                        if ( isDownloadStopped() ) {
                            SendWarning(Main.messages.getString("DownloadNotInProgress2"));
                            term.setDeleteAll();
                            state = State.Break;
                        }
                    }
                    else {
                        logger.info("Download finished, but download message not received.");
                        if ( term.getDownloadstatus().TacographDownloaded() ) {
                            logger.info("ReadCurrentTachographDownload");
                            state = State.ReadCurrentTachographDownload;
                        }
                        else
                        if ( term.getDownloadstatus().DriverCardDownloaded() ) {
                            state = State.DownloadCard1Data;
                            logger.info("DownloadCard1Data");
                        }
                        else {
                            SendWarning(Main.messages.getString("DownloadNotInProgress"));
                            state = State.InitializeDownload;
                        }
                    }
        }
        catch( Error ex ) {
            logger.error("DownloadStatus", ex);
        }
                
                        
    }
    private long PreviousSavedDataSize = 0;
    private int SameSizeCounter = 0;
    // Reports a stalled download after 30 status reads without a change in the saved data size.
    public boolean isDownloadStopped() {
        if ( PreviousSavedDataSize == term.getDownloadstatus().getSavedDataSize() ) {
            SameSizeCounter++;
            // The counter is not reset when it returns true, so later calls keep reporting a stop
            // until the size changes. The previous size starts at 0, so a download that never
            // saves data counts from the first read.
            if ( SameSizeCounter >= 30 ) {
                return true;
            }
        }
        else {
            SameSizeCounter = 0;
        }
        PreviousSavedDataSize = term.getDownloadstatus().getSavedDataSize();
        return false;
    }
    private void CheckDownloadCards() {
        if ( term.isDownloadCard1() ) {
            state = State.DownloadCard1Data;
            seq = 0;
        }           
        else 
        if ( term.isDownloadCard2() ) {
            state = State.DownloadCard2Data;
            seq = 0;
        }
        else {
            state = State.DownloadComplete;
            seq = 0;
        }           
    }
    
    private boolean CheckFreeSpace( String filename ) {
        try {
            Path path = Paths.get(filename).getParent();
            FileStore store = Files.getFileStore(path);
            // Below 1 MiB (1,048,576 bytes) the download is stopped and true is returned. If the
            // store cannot be read, false lets the download go on.
            if ( store.getUsableSpace() < 1024 * 1024)  {
                term.setTerminalState((byte) 1);
                term.clearDownload();
                term.DelayDownload(false);
                DisplayError(Globals.Stringformat(Main.messages.getString("NotEnoughFreeSpace"), path.toString()));
                state = State.Break;
                return true;
            }
        } catch (IOException ex) {
            java.util.logging.Logger.getLogger(TachographRemote.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }

    private void DownloadNext() {
        if ( term.isDownloadCard1() ) {
            term.clearDownloadCard1();
            if ( term.isDownloadCard2() ) {
                seq = 0;
                // The card 2 download restarts from sequence 0 with an empty size counter.
                cdsize = 0L;
                state = State.DownloadCard2Data;
            }
            else {
                state = State.DownloadComplete;
            }
        }
        else               
        if ( term.isDownloadCard2() ) {
            term.clearDownloadCard2();
            state = State.DownloadComplete;
        }
        else {
            state = State.DownloadComplete;
        }           
    }
    
    private void setDownloadTachogaph(long from, long to) {
        if ( to == 0 ) {
            // A zero end means today at 00:00 UTC in seconds. For 1,700,050,000,000 ms, 19,676
            // whole days give 1,700,006,400.
            to = (System.currentTimeMillis()/86400000) * 86400;
        }
        term.setDownloadfrom(from);
        term.setDownloadto(to);
        // This is a span in seconds that includes the last day, not a count of days. For from = 0
        // and to = 86,400 it is 172,800. ProcessStatus only tests it for zero.
        downloaddays = (to - from + 86400);
        term.setDownloadTachograph();
        term.setManualdownload(true);
        state = State.CloseRemoteAuthentication;
    }

    private boolean CheckDriverFile( String filename ) {
        tachoParser = new TachoParser(logger,Main.sc);
        tachoParser.ParseDriverCard(filename);
        ArrayList<TachoParser.Error> error = tachoParser.getError();
        boolean ret = false;
        logger.info(error.toString());
        if ( tachoParser.isTest() ) {
            SendWarning(Main.messages.getString("TestDriverCard"));
        }
        long expirydate = tachoParser.getCardExpiryDate();
        // A zero or negative expiry means there is no date, and both expiry messages are skipped.
        // The value is in seconds and becomes milliseconds below.
        if ( expirydate > 0 ) {
            expirydate *= 1000;
            if ( expirydate < System.currentTimeMillis()) {
                String stringerror = Globals.Stringformat(Main.messages.getString("DriverCardExpired"),tachoParser.getDriverCardCardNumber(),Globals.getDayDifference(expirydate),Globals.getFormatedDayHour(expirydate ,true) );
                SendError(stringerror);
            }
            else {                                 
                // Fourteen days is 1,209,600,000 ms. That still fits in an int, so the product
                // does not overflow before it is widened to long.
                if ( expirydate - (14*24*60*60*1000) < System.currentTimeMillis() ) {
                    String stringerror = Globals.Stringformat(Main.messages.getString("DriverCardWillExpire"), tachoParser.getDriverCardCardNumber(), -Globals.getDayDifference(expirydate), Globals.getFormatedDayHour(expirydate ,true));
                    SendWarning(stringerror);                    
                }
            }
        }
        // Only signature errors make the result true. Other parser errors are logged above and
        // otherwise ignored.
        for(TachoParser.Error errors:error) {
            switch ( errors ) {
                case Signature:
                    ret = true;
                    break;
                case SignatureMissing:
                    SendWarning(Main.messages.getString("ProbablyTruncatedFile"));
                    ret = true;
                    break;
            }
        }
        return ret;
    }
    
}
