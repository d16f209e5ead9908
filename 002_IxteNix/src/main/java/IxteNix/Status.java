package IxteNix;

import java.util.Arrays;

/**
 * A terminal's status reply (0x67). Layout, words little-endian:
 * <pre>
 * 0      state: Terminal_Status ordinal
 * 1      flags: 0x01 downloading, 0x02 VU data downloaded, 0x04 driver card downloaded,
 *        0x08 activity download error, 0x10 unhandled remote download error, 0x20 log file uploading
 * 2-5    error word (ErrorBits)
 * 6-9    time of the day being downloaded, seconds
 * 10-13  bytes saved so far (download or log file upload)
 * 14-17  bytes in total
 * 18-    the VU's negative response, if any
 * </pre>
 */
public class Status {

    public enum Terminal_Status {
        STATE_IDLE, STATE_DOWNLOADING, STATE_DOWNLOADED, STATE_DOWNLOADED_ROAMING
    }

    private final Terminal_Status state;
    private final int flags;
    private final ErrorBits error;
    private final long currentDownloadTime;
    private final long saved;
    private final long total;
    private final byte[] negativeResponse;

    public Status(byte[] resp, Terminal term) {
        Terminal_Status[] states = Terminal_Status.values();
        state = resp[0] >= 0 && resp[0] < states.length ? states[resp[0]] : Terminal_Status.STATE_IDLE;
        flags = resp[1];
        error = new ErrorBits(resp, 2, term);
        currentDownloadTime = Globals.ReadLongFromArray(resp, 6) * 1000;
        saved = Globals.ReadLongFromArray(resp, 10);
        total = Globals.ReadLongFromArray(resp, 14);
        negativeResponse = Arrays.copyOfRange(resp, 18, resp.length);
    }

    public ErrorBits getError() {
        return error;
    }

    public Terminal_Status TerminalStatus() {
        return state;
    }

    public boolean Downloading() {
        return (flags & 0x01) != 0;
    }

    public boolean TacographDownloaded() {
        return (flags & 0x02) != 0;
    }

    public boolean DriverCardDownloaded() {
        return (flags & 0x04) != 0;
    }

    public boolean isActivityDownloadError() {
        return (flags & 0x08) != 0;
    }

    public boolean isRemodeDownloadUnhadledError() {
        return (flags & 0x10) != 0;
    }

    public boolean LogFileUploading() {
        return (flags & 0x20) != 0;
    }

    /** ms */
    public long getcurrentDownloadTime() {
        return currentDownloadTime;
    }

    public String getcurrentDownloadTimeFormated() {
        return Globals.getFormatedDay(currentDownloadTime, false);
    }

    public byte[] getNegativeResponse() {
        return negativeResponse;
    }

    public long getSavedDataSize() {
        return saved;
    }

    private long percent() {
        return total > 0 ? saved * 100 / total : 0;
    }

    public String getDownloadProgress() {
        return Globals.Stringformat(Main.messages.getString("DownloadProgress"), percent());
    }

    public String getDownloadSize() {
        return Globals.Stringformat(Main.messages.getString("DownloadSize"), saved, total);
    }

    public String getUploadLogFileProgress() {
        return Globals.Stringformat(Main.messages.getString("UploadLogFileProgress"), percent());
    }
}
