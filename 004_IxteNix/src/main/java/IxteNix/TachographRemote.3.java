package IxteNix;

import java.io.FileInputStream;
import java.io.IOException;

import org.slf4j.Logger;

/**
 * Runnable that drives one remote terminal through a state machine. Each step builds a payload in
 * send and sends it with a source, dest, parameter and seq byte.
 */
public class TachographRemote implements Runnable
{
    //********************************** Global paramaters i/o *********************************************

    // Terminal
    private CommProt com_2;
    private Terminal term;
    private byte[] send;

    private FileInputStream fi;
    
    private long fsize;
    private long cfsize;
    private long fcrc;

    private long downloaddays;

    private byte	source;
    private byte	dest;
    private byte	param;
    private byte	seq;

    private byte[] ATCommand;
    private byte ReadConfig;
    private byte WriteConfig;
    private byte[] WriteConfigData;

    // Thread related
    public State state;

    //********************************** End of Global paramaters i/o *********************************************

    public Logger logger;

    /**
     * Sends the session start and picks the next state: the company card update when the card
     * changed and a company is set, else waiting for download.
     */
    public void Authentificated()
    {
        Main.sc.clearWorking(term.getID());

        // Three 4-byte fields: current time in seconds at 0, download-from at 4, download-to at 8.
        send = new byte[12];

        Globals.WriteLongToArray(System.currentTimeMillis() / 1000, send, 0);
        Globals.WriteLongToArray(term.getDownloadfrom(), send, 4);
        Globals.WriteLongToArray(term.getDownloadto(), send, 8);

        seq = (byte) 0x00;
        // A failed send has already set the next state and status in SendCommand, so just stop
        // here.
        if (!SendCommand(send, (byte) 0x02, (byte) 0x04, (byte) 0x30, seq)) return;

        String type;

        if (term.isCompanydownload()) type = Main.messages.getString("CompanyDownload");
        else if (term.isWebinitializeddownload()) type = Main.messages.getString("WebDownload");
        else if (term.isManualdownload()) type = Main.messages.getString("Manual");
        else type = Main.messages.getString("Automatic");

        // If nothing is selected for download, no status message is sent.
        if (term.isDownloadTachograph() && term.isDownloadCard1() && term.isDownloadCard2())
        {
            // downloaddays is in seconds; 2592000 / 86400 shows 30 days.
            SendSuccess(Globals.Stringformat(Main.messages.getString("AuthenticatedStartingDownloadAll"), type) + Main.messages.getString("SettingsWindow.DownloadNrDays") + Long.toString(downloaddays / 86400));
        }
        else if (term.isDownloadTachograph())
        {
            SendSuccess(Globals.Stringformat(Main.messages.getString("AuthenticatedStartingDownloadTachograph"), type) + Main.messages.getString("SettingsWindow.DownloadNrDays") + Long.toString(downloaddays / 86400));
        }
        else if (term.isDownloadCard1() || term.isDownloadCard2())
        {
            SendSuccess(Globals.Stringformat(Main.messages.getString("AuthenticatedStartingDownloadDriverCards"), type));
        }

        term.setTerminalState((byte) 0x02);

        if (Main.sc.getCompanycard().isChange() && Main.CompanyId != -1) state = State.UpdateCompanyCard;
        else state = State.WaitingDownload;
    }

    private void AuthenticationFailed()
    {
        // Only notify the terminal when it is not in state 0x00, and only when SendDownloadFailed
        // allows it.
        if (term.getTerminalState() != (byte) 0x00)
        {
            if (term.SendDownloadFailed()) SendCommand(new byte[0], (byte) 0x02, (byte) 0x04, (byte) 0x32, seq);
        }
        term.clearDownload();
        state = State.ReadStatus;
    }

    //********************************** Overhead Download Functions *********************************************

    private void RequestTransferExit()
    {
        send = new byte[2];
        send[0] = 0x37;
        send[1] = 0x00;
        // Uses the default header, source 0x03 and dest 0x05.
        SendAnalyzeResp(send);
    }

    private void CloseRemoteAuthentication()
    {
        send = new byte[5];
        CreateHeader(9);
        SendAnalyzeResp(send);
    }

    private void ReadData()
    {
        if (!CheckRoamingDownload()) return;
        send = new byte[0];
        term.setTerminalState((byte) 0x10);

        SendAnalyzeResp(send, (byte) 0x02, (byte) 0x07, (byte) 0x33, seq, Globals.ResponseTimeout);
    }

    /**
     * Card 1 goes to dest 0x08 with 0x35. Any other value is treated as card 2: dest 0x09 with
     * 0x37.
     */
    private void ReadCardData(int card)
    {
        // Nothing is sent when the roaming check fails.
        if (!CheckRoamingDownload()) return;
        send = new byte[0];
        term.setTerminalState((byte) 0x10);

        if (card == 1)
        {
            param = 0x35;
            SendAnalyzeResp(send, (byte) 0x02, (byte) 0x08, param, seq, Globals.ResponseTimeout);
        }
        else
        {
            param = 0x37;
            SendAnalyzeResp(send, (byte) 0x02, (byte) 0x09, param, seq, Globals.ResponseTimeout);
        }
    }


    private void DownloadComplete()
    {
        send = new byte[0];
        SendAnalyzeResp(send, (byte) 0x02, (byte) 0x04, (byte) 0x3D, (byte) 0x00, Globals.ResponseTimeout);
    }

    private void AbortDownload()
    {
        send = new byte[0];
        SendAnalyzeResp(send, (byte) 0x02, (byte) 0x04, (byte) 0x3E, (byte) 0x00, Globals.ResponseTimeout);
    }

    //********************************** Overhead Delete Data Functions *********************************************

    private void DeleteTachographData()
    {
        // Erasing needs the per-terminal flag. Without it only an error status is set and nothing
        // is sent.
        if (term.isDeletetachograph())
        {
            send = new byte[0];
            SendAnalyzeResp(send, (byte) 0x02, (byte) 0x04, (byte) 0x46, seq, Globals.ResponseTimeout);
        }
        else
        {
            term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("TachographDataEraseNotSet"));
        }
    }

    private void DeleteCardData(int card)
    {
        send = new byte[0];
        if (card == 1)
        {
            if (term.isDeletecard1())
            {
                param = 0x48;
                SendAnalyzeResp(send, (byte) 0x02, (byte) 0x04, param, seq, Globals.ResponseTimeout);
            }
            else
            {
                term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("Card1DataEraseNotSet"));
            }
        }
        else
        {
            if (term.isDeletecard2())
            {
                param = 0x4A;
                SendAnalyzeResp(send, (byte) 0x02, (byte) 0x04, param, seq, Globals.ResponseTimeout);
            }
            else
            {
                term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("Card2DataEraseNotSet"));
            }
        }
    }

    private void FormatFileSystem()
    {
        send = new byte[0];
        SendAnalyzeResp(send, (byte) 0x02, (byte) 0x04, (byte) 0x4C, seq, Globals.ResponseTimeout);
    }

    //********************************** Overhead Firmware Upgrade Functions *********************************************

    private void StartFWUpload()
    {
        // The header is the file size, plus the CRC when the terminal expects it: 8 bytes, or 4
        // without.
        if (term.FWUpdateSendCRC())
        {
            send = new byte[8];
            Globals.WriteLongToArray(fsize, send, 0);
            Globals.WriteLongToArray(fcrc, send, 4);
        }
        else
        {
            send = new byte[4];
            Globals.WriteLongToArray(fsize, send, 0);
        }
        // Reset seq and the byte count, and set the state before sending, so the response is
        // handled as part of the upload.
        seq = 0x00;
        cfsize = 0;
        state = State.UploadingFW;

        SendAnalyzeResp(send, (byte) 0x02, (byte) 0x0A, (byte) 0x41, (byte) 0x00, Globals.ResponseTimeout);
    }

    private void UploadingFW()
    {
        try
        {
            // Chunks are at most 255 bytes; a 600-byte file goes as 255, 255, 90.
            if (fi.available() > 255) send = new byte[255];
            else send = new byte[fi.available()];
            fi.read(send);

            // Running count of bytes sent so far.
            cfsize += send.length;

            SendAnalyzeResp(send, (byte) 0x02, (byte) 0x0A, (byte) 0x41, seq, Globals.ResponseTimeout);
        }
        catch (IOException ex)
        {
            DisplayError(ex.getMessage());
        }
    }

    private void UploadComplete()
    {
        send = new byte[0];

        seq = 0x00;
        // State is set before sending so the loop stops after the final response. It waits 100000
        // instead of Globals.ResponseTimeout.
        state = State.Break;

        SendAnalyzeResp(send, (byte) 0x02, (byte) 0x0A, (byte) 0x42, (byte) 0, 100000);
    }

    //********************************** Overhead Functions *********************************************

    private void CheckOnlineStatus()
    {
        send = new byte[0];
        SendAnalyzeResp(send, (byte) 0x02, (byte) 0x04, (byte) 0x60, (byte) 0x00, Globals.ResponseTimeout);
    }

    private void CheckDownloadStatus()
    {
        send = new byte[0];
        SendAnalyzeResp(send, (byte) 0x02, (byte) 0x04, (byte) 0x66, (byte) 0x00, Globals.ResponseTimeout);
    }

    private void Restart()
    {
        send = new byte[0];

        // Break is set first so no further step runs after the restart reply.
        state = State.Break;
        SendAnalyzeResp(send, (byte) 0x02, (byte) 0x04, (byte) 0x50, (byte) 0x00, Globals.ResponseTimeout);
    }

    private void GetAPList()
    {
        send = new byte[0];

        SendAnalyzeResp(send, (byte) 0x02, (byte) 0x04, (byte) 0xA0, seq, Globals.ResponseTimeout);
    }

    private void SetAPList()
    {
        // No AP list: stop without sending.
        if (term.AP == null)
        {
            state = State.Break;
            return;
        }

        // Seq 0 carries the open flag and the entry count, cast to one byte. Seq n carries entry
        // n-1.
        if (seq == 0)
        {
            send = new byte[2];
            if (APListData.isUseopen()) send[0] = 0x01;
            else send[0] = 0x00;
            send[1] = (byte) term.AP.size();
        }
        else
        {
            send = term.AP.get((int) (seq - 0x01)).getDataByte();
        }
        SendAnalyzeResp(send, (byte) 0x02, (byte) 0x04, (byte) 0xA2, seq, Globals.ResponseTimeout);
    }

    private void KeepAliveConnection()
    {
        send = new byte[0];
        SendAnalyzeResp(send, (byte) 0x02, (byte) 0x01, (byte) 0x64, seq, Globals.ResponseTimeout);
        // Only the keep-alive state falls back to Waiting. A state set while handling the reply is
        // kept.
        if (state == State.KeepAliveConnection) state = State.Waiting;
    }

    private void SendATCommand()
    {
        seq = 0x00;
        SendAnalyzeResp(ATCommand, (byte) 0x02, (byte) 0x04, (byte) 0x52, seq, Globals.ResponseTimeout);
    }

    private void ReadConfiguration()
    {
        send = new byte[1];
        send[0] = ReadConfig;
        seq = 0x00;
        SendAnalyzeResp(send, (byte) 0x02, (byte) 0x04, (byte) 0x56, seq, Globals.ResponseTimeout);
    }

    private void WriteConfiguration()
    {
        // Byte 0 selects the setting; the data follows from byte 1.
        send = new byte[WriteConfigData.length + 1];
        send[0] = WriteConfig;
        System.arraycopy(WriteConfigData, 0, send, 1, WriteConfigData.length);
        seq = 0x00;
        SendAnalyzeResp(send, (byte) 0x02, (byte) 0x04, (byte) 0x58, seq, Globals.ResponseTimeout);
    }

    //********************************* Overhead Communication Functions *******************************************

    private void SendAnalyzeResp(byte[] send)
    {
        SendAnalyzeResp(send, (byte) 0x03, (byte) 0x05, (byte) 0, (byte) 0, Globals.ResponseTimeout);
    }

    /**
     * The reply is read only when the send succeeded.
     */
    private void SendAnalyzeResp(byte[] send, byte source, byte dest, byte parameter, byte seq, int responsetimeout)
    {
        if (SendCommand(send, source, dest, parameter, seq)) AnalyzeResp(responsetimeout);
    }

    private boolean SendCommand(byte[] send, byte source, byte dest, byte parameter, byte seq)
    {
        if (com_2 == null)
        {
            logger.info("No connection");
            return false;
        }

        try
        {
            // Parameters 0xF5 and 0xF4 do not replace the remembered last command
            if (parameter != (byte) 0xF5 && parameter != (byte) 0xF4)
            {
                // These fields hold the last real command.
                this.source = source;
                this.dest = dest;
                this.param = parameter;
                this.seq = seq;
                this.send = send;
            }

            byte crc = com_2.SendCommand(send, source, dest, parameter, seq);
            logger
                    .info("Send Source : {} Dest : {} Parameter : {} Seq : {} Length : {}{} CRC: {}",
                            new Object[]{Globals.getHexString(source), Globals.getHexString(dest),
                            Globals.getHexString(parameter), Globals.getHexString(seq),
                            Integer.toString(send.length), send.length > 0 ? " Data : " + Globals.getHexString(send) : "",
                            Globals.getHexString(crc)});
            return true;
        }
        catch (CommException ex)
        {
            // Error handling picks the next state. Without a terminal, treat it as a disconnect.
            if (term == null) Disconnected();
            else if (state == State.CheckOnlineStatus)
            {
                term.setTerminalState((byte) 0);
                //Terminal Offline
                term.setStatusMsg(Terminal.MessageType.Warning, Main.messages.getString("TerminalOffline"));
                state = State.Break;
            }
            else if (ex
                    .getMessage()
                    .equals("Write Error : Connection Closed")
                    || ex
                    .getMessage()
                    .equals("Write Error :  java.net.SocketException: Connection reset by peer: socket write error")
                    || ex
                    .getMessage()
                    .equals("Write Error :  java.net.SocketException: Connection or outbound has closed"))
            {
                term.clearDeleteDownload();
                term.setStatusMsg(Terminal.MessageType.Warning, Main.messages.getString("TerminalOffline"));
                state = State.Break;
            }
            else
            {
                term.setStatusMsg(Terminal.MessageType.Error, ex.getMessage());
                term.clearDeleteDownload();
                term.setStatusMsg(Terminal.MessageType.Warning, Main.messages.getString("TerminalOffline"));
                // Any other error shows its text, then moves to CheckOnlineStatus to probe the
                // terminal.
                state = State.CheckOnlineStatus;
            }
            // False makes callers skip reading a reply.
            return false;
        }
    }

}
