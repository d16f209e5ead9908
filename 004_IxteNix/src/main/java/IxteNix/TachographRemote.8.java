package IxteNix;

import static IxteNix.Globals.DisplayTrayMessage;
import static IxteNix.Globals.DownloadDecrease;
import static IxteNix.Globals.Downloadcount;
import static IxteNix.Globals.Intervals;
import static IxteNix.Globals.ReplaceSpecialChars;
import static IxteNix.Globals.ResponseTimeout;
import static IxteNix.Globals.Stringformat;
import static IxteNix.Globals.WriteLongToArray;

import java.awt.TrayIcon;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;

import IxteNix.Terminal.MessageType;

/**
 * Finishes driver card downloads and reports results and log messages to the terminal as framed
 * commands.
 */
public class TachographRemote implements Runnable {
    private CommProt com_2;
    private Terminal term;
    private byte[] send;
    private String filename;
    private byte seq;
    private long downloadtime;    
    private String CardNumber;
    
    /**
     * Record header of 5 bytes: 1-byte type, 2-byte size and 2-byte count. The record data that
     * follows is size*count bytes.
     */
    class g2RecordHeaderType{
        byte recType = 0;
        short recSize = 0;
        short recCount = 0;

        /**
         * @param recType the recType to set
         */
        public void setRecType(byte recType) {
            this.recType = recType;
        }

        /**
         * @return the recType
         */
        public byte getRecType() {
            return recType;
        }

        /**
         * @param recSize the recSize to set
         */
        public void setRecSize(short recSize) {
            this.recSize = recSize;
        }

        /**
         * @return the recSize
         */
        public short getRecSize() {
            return recSize;
        }

        /**
         * @param recCount the recCount to set
         */
        public void setRecCount(short recCount) {
            this.recCount = recCount;
        }

        /**
         * @return the recCount
         */
        public short getRecCount() {
            return recCount;
        }
    }
    private g2RecordHeaderType g2header = new g2RecordHeaderType();   

    private RDI RDI = new RDI();
    private TachoParser tachoParser;
    public State state;
    public Logger logger;
 
    private void CardDownloaded() {
        // The slot comes from the current state first and otherwise from the terminal's download
        // flags. It stays 0 when neither identifies one.
        byte slot = 0;
        if (state == State.DownloadCard1Data) slot = 1;
        else if (state == State.DownloadCard2Data) slot = 2;
        else {
            if (term.isDownloadCard1()) slot = 1;
            else if (term.isDownloadCard2()) slot = 2;
        }
        // CheckDriverFile returning true is treated as a signature failure. The card is marked for
        // deletion in its slot, or in both slots when the slot is unknown, and the next download
        // starts.
        if (!Settings.isDisableSignatureCheck() && CheckDriverFile(filename)) {
            SendError(Main.messages.getString("DriverCardSignatureError"));
            switch (slot) {
            case 1:
                term.setDeletecard1(true);                
                break;
            case 2:
                term.setDeletecard2(true);
                break;
            default:
                term.setDeletecard1(true);
                term.setDeletecard2(true);                
            }
            term.DelayDownload(false);
            DownloadNext();
            return;
        }
        // A missing download time falls back to the last activity date, which is in seconds and is
        // converted to milliseconds here.
        if (downloadtime == 0) {
            TachoParser tachoParser = new TachoParser(logger, Main.sc);
            downloadtime = tachoParser.GetLastActivityDate(filename)*1000L;
            logger.info("The download date was 0, changed it to the last activity date.");
        }
        FileNameExpander newfilename = new FileNameExpander(downloadtime, logger);
        newfilename.setFormatFlags(Settings.getFileFormat(), Settings.getCardFilename(), Settings.getVehicleFilename());
        newfilename.setDriverFile(filename, tachoParser);
        String newname = Settings.getStorageDirectory();
        if (Settings.getSeparateDir()) {
            newname += ReplaceSpecialChars(newfilename.getFirstname()+" "+newfilename.getLastname())+File.separator;
        }
        newname += newfilename.getResult();
        byte[] cardnumber = newfilename.getCardNumber();
        String LastName = newfilename.getLastname();
        String FirstName = newfilename.getFirstname();
        DriverCard c = DriverCard.getDriverCardbyCardNumber(newfilename.getCardNumberString());
        // Resets the sequence number before the exchanges that follow.
        seq = 0;        
        if (!newname.equals("")) {
            File newfile = move(filename, newname);
            if (newfile != null) {
                String FileName = newfile.getName();
                term.setStatusMsg(MessageType.Success, Stringformat(Main.messages.getString("CardDateDownloadedTo"),FileName));
                if( c!= null)
                    c.setStatusMsg(DriverCard.MessageType.Success, Stringformat(Main.messages.getString("CardDateDownloadedTo"),FileName));
                    
                if (!term.isDontupdatedownloaddate()) {
                    byte[] termid = term.getID().getBytes();          
                    byte[] lastname = LastName.getBytes(StandardCharsets.UTF_8);
                    byte[] firstname = FirstName.getBytes(StandardCharsets.UTF_8);            
                    byte[] fn = FileName.getBytes(StandardCharsets.UTF_8);
                    // Payload of command 0x82: 16-byte card number, 4-byte time, then terminal ID,
                    // last name, first name and filename, each followed by a 0 byte, then a
                    // 32-byte hash, byte 2, 4-byte expiry and 2-byte language. The 23 counts the
                    // card number, time and three of those 0 bytes; the extra 6 counts expiry and
                    // language.
                    int buffsize = 23 + lastname.length + firstname.length + termid.length + fn.length + 1 + 32 + 1;
                    buffsize +=6;
                    int oversize = 0;
                    // The frame is capped at 255 bytes and all excess comes out of the filename.
                    // For example, 270 bytes gives an oversize of 15, and the filename loses its
                    // last 15 bytes. If the oversize exceeds the filename length, the copy below
                    // throws.
                    if (buffsize>255) {
                        oversize = buffsize - 255;
                        buffsize = 255;
                    }
                    send = new byte[buffsize];
                    int index = 0;            
                    System.arraycopy(cardnumber, 0, send, index, cardnumber.length);
                    index += cardnumber.length;
                    // Pads the card number to 16 bytes. A longer card number would shift every
                    // later field.
                    if (cardnumber.length < 16) {                    
                        for (int remaining = 16 - cardnumber.length;remaining>0;remaining--) {
                            send[index++]=0x0;
                        }   
                    }                                
                    WriteLongToArray(downloadtime/1000, send, index);
                    index += 4;
                    System.arraycopy(termid, 0, send, index, termid.length);
                    index += termid.length;
                    send[index++]=0;
                    System.arraycopy(lastname, 0, send, index, lastname.length);
                    index += lastname.length;
                    send[index++]=0;
                    System.arraycopy(firstname, 0, send, index, firstname.length);
                    index += firstname.length;
                    send[index++]=0;
                    System.arraycopy(fn, 0, send, index, fn.length-oversize);
                    index += fn.length-oversize;
                    send[index++]=0;
                    fn = newfilename.getHash().getBytes(StandardCharsets.UTF_8);
                    System.arraycopy(fn, 0, send, index, fn.length);
                    index += fn.length;
                    send[index++]=2;
                    WriteLongToArray(newfilename.getCardexpirydate(), send, index);
                    index += 4;
                    // Copies exactly 2 bytes, so the language string must be at least 2 bytes
                    // long.
                    System.arraycopy(newfilename.getCardHolderPreferredLanguage().getBytes(), 0, send, index, 2);
                    index += 2;
                    // The download record is sent only for an unknown card, or when this download
                    // is not older than the card's stored last download date.
                    if ((c==null) || (c !=null && c.getLastDownloadDate()<=downloadtime))                                                    
                        SendAnalyzeResp(send,(byte)2, (byte)1, (byte)0x82, (byte)0, ResponseTimeout);
                    if (c==null) {                
                        DriverCard driverCard = new DriverCard(cardnumber, downloadtime, term.getID(), LastName, FirstName);                    
                        Main.DriverCards.add(driverCard);
                        Main.TermTable.DriverTableDataInserted(driverCard);
                    } else {                                
                        c.setCardNumber(cardnumber);
                        c.setLastRDU(term);
                        c.setFirstName(FirstName);
                        c.setLastName(LastName);
                        c.setLastDownloadDate(downloadtime);
                    }
                    term.setCardLastDownloadDate(downloadtime, true);                  
                    if (!term.SendingDriverCardChange()) {
                        int i = 0;                    
                        long interval = term.getCarddownloadinterval();
                        long count = term.getCarddownloadcount();
                        // Clamps the interval to the first and last entries of Intervals, so the
                        // bracket search below always starts from a value in range.
                        if(interval<Intervals[0]) interval = Intervals[0];
                        else if (interval>Intervals[Intervals.length-1]) interval = Intervals[Intervals.length-1];
                        // Finds bracket i with Intervals[i] <= interval < Intervals[i+1]-1 and
                        // subtracts that bracket's decrease. When the count reaches 0 or below, it
                        // gets the previous bracket's Downloadcount added, floored at 0. In the
                        // first bracket it becomes 0. If no bracket matches, the count is
                        // unchanged.
                        for(;i<Intervals.length-1;i++) {
                            if (Intervals[i]<=interval && interval<Intervals[i+1]-1) {
                                count-=DownloadDecrease[i];                    
                                if (count<=0) {
                                    if (i>0) {
                                        count+=Downloadcount[--i];
                                        if (count<0) count=0;
                                    }
                                    else count = 0;
                                }
                                break;
                            }                    
                        }                    
                        term.setCarddownloadinterval(interval);
                        term.setCarddownloadcount(count);                    
                        // Payload of command 0x84 (29 bytes): 4-byte last download time in
                        // seconds, 4-byte interval in seconds, 4-byte count, 16-byte zero-padded
                        // card number and a trailing 0.
                        send = new byte[29];
                        index = 0;                    
                        WriteLongToArray(term.getCardLastDownloadDate()/1000, send, index);
                        index += 4;
                        WriteLongToArray(term.getCarddownloadinterval()/1000, send, index);
                        index += 4;
                        WriteLongToArray(term.getCarddownloadcount(), send, index);
                        index += 4;
                        System.arraycopy(cardnumber, 0, send, index, cardnumber.length);
                        index += cardnumber.length;
                        if (cardnumber.length < 16) {                    
                            for (int remaining = 16 - cardnumber.length;remaining>0;remaining--) {
                                send[index++]=0x0;
                            }
                        }
                        send[index++]=0;                    
                        SendAnalyzeResp(send, (byte)2, (byte)1, (byte)0x84, slot,ResponseTimeout);
                    }
                    if (slot==1) term.setLastdrivercard1number(CardNumber);
                    else if (slot==2) term.setLastdrivercard2number(CardNumber);
                } else {
                    switch (slot) {
                    case 1:
                        term.setDeletecard1(true);
                        break;
                    case 2:
                        term.setDeletecard2(true);
                        break;
                    default:
                        term.setDeletecard1(true);
                        term.setDeletecard2(true);
                    }
                    term.setCardNextDownloadDate();
                }               
                DownloadNext();
                if (Settings.isUploadeToTachosafe()) Main.uploader.AddNewAPIFile(newfile.getAbsolutePath(), term.getID(), -1L);
                if (Settings.isFTP()) Main.uploader.AddNewFTPFile(newfile.getAbsolutePath(), term.getID(), -1L, ReplaceSpecialChars(newfilename.getFirstname()+" "+newfilename.getLastname()));
            } else {                
                term.setStatusMsg(MessageType.Error, Main.messages.getString("CantRenameTheDownloadedDriverCard"));                
                if( c!= null)
                    c.setStatusMsg(DriverCard.MessageType.Error, Main.messages.getString("CantRenameTheDownloadedDriverCard"));
            }
        } else {
            term.setStatusMsg(MessageType.Error, Main.messages.getString("TachographDownloadedFileError"));
            if( c!= null)
                c.setStatusMsg(DriverCard.MessageType.Error, Main.messages.getString("TachographDownloadedFileError"));
            // An empty target name forces a full download again from the initial state.
            term.setDownloadAll();
            state=State.InitializeDownload;
        }
    }

    

    protected File move(String filename, String newname) {                        
        File file = new File(filename);                        
        File newfile = new File(newname);
        if (!newfile.getParentFile().exists()) {            
            boolean res = newfile.getParentFile().mkdirs();
            if(!res) DisplayError(Stringformat(Main.messages.getString("CantCreateDirectory"),newfile.getParent()));
        }
        // An existing target gets "(1)", "(2)" and so on inserted before the last dot. newname
        // must then contain a dot, or substring(0, -1) throws.
        if (newfile.exists()) {
            int i = 1;
            int extplace = newname.lastIndexOf(".");
            String name = newname.substring(0, extplace);
            String ext = newname.substring(extplace, newname.length());
            while(newfile.exists() && i<Integer.MAX_VALUE) {                
                newfile = new File(name + "("+String.valueOf(i++)+")"+ext);
            }
        }
        // Copies and then deletes the source. A source that cannot be deleted is left for removal
        // at JVM exit.
        try {            
            try (InputStream inStream = new FileInputStream(file)) {
                OutputStream outStream = new FileOutputStream(newfile);
                byte[] buffer = new byte[1024];                    
                int length;                    
                while ((length = inStream.read(buffer)) > 0) {                        
                    outStream.write(buffer, 0, length);                                
                }                    
                inStream.close();
                outStream.close();
                if(!file.delete()) {
                    logger.warn("Can't delete, will be deleted on exit.");
                    file.deleteOnExit();
                }
            }
        } catch (SecurityException | NullPointerException | IOException ex) {
            logger.error("",ex);
            DisplayError(ex.getMessage());
        }                        
        return newfile;
    }
    private void DisplayError(String error) {
        // The tray popup is shown only while Main.displayconnectionerror is set, and clearing it
        // stops later errors from popping up again.
        if (Main.displayconnectionerror) {
            Main.displayconnectionerror = false;                                
            DisplayTrayMessage(Main.GetName()+ Main.messages.getString("ErrorTitle"), error,TrayIcon.MessageType.ERROR);
        }        
        if (term != null)
            if (com_2 == null) term.setStatusMsg(MessageType.Error, error);
            else SendError(error);
    }
            
    public void SendError(String error, int disconnect) {
        logger.error(error);
        term.setStatusMsg(MessageType.Error, error);
        byte[] msg = error.getBytes(StandardCharsets.UTF_8);        
        // Error command 0xf4 carries the disconnect value as its last parameter byte.
        SendCommand(msg,(byte)2, (byte)1, (byte)0xf4, (byte)disconnect);        
    }

    public void SendError(String message) {
        SendLog(message, MessageType.Error, term);
    }
    
    public void SendError(String message, Terminal terminal) {
        SendLog(message, MessageType.Error, terminal);
    }
    
    public void SendNotification(String message) {
        SendLog(message, MessageType.Info, term);
    }

    public void SendNotification(String message, Terminal terminal) {
        SendLog(message, MessageType.Info, terminal);
    }

    public void SendWarning(String message) {
        SendLog(message, MessageType.Warning, term);
    }

    public void SendWarning(String message, Terminal terminal) {
        SendLog(message, MessageType.Warning, terminal);
    }

    public void SendSuccess(String message) {
        SendLog(message, MessageType.Success, term);
    }

    public void SendSuccess(String message, Terminal terminal) {
        SendLog(message, MessageType.Success, terminal);
    }

    private void SendLog(String message, MessageType type, Terminal terminal) {
        SendLog(message, type, terminal, true);
    }
    
    private void SendLog(String message, MessageType type, Terminal terminal, boolean display) {
        // An empty message sends nothing.
        if(message.length()==0) return;
        byte[] m = message.getBytes(StandardCharsets.UTF_8);        
        int length = m.length;
        if (length>254) length = 254;
        int pos;
        byte[] msg;        
        if (terminal == null) {
            pos = 0;
            msg = new byte[1+length];        
        } else {
            // Message layout is terminal ID bytes, a space, then UTF-8 text, truncated to fit 255
            // bytes. For example, a 300-byte text with an 8-byte ID is cut to 246 bytes, giving a
            // 255-byte frame.
            pos = terminal.getIDBytes().length;
            if (length+pos+1>255) length = 255-(pos+1);
            msg = new byte[terminal.getID().length()+1+length];
            System.arraycopy(terminal.getIDBytes(), 0, msg, 0, pos);        
        }
        msg[pos]=' ';
        System.arraycopy(m, 0, msg, pos+1, length);
        // seq is restored after sending, so a log message leaves the caller's sequence number as
        // it was.
        byte prevseq = seq;
        // Severity byte for command 0xf5: 1 error, 2 info, 3 warning, 4 success. The status goes
        // to the logger instead of the terminal when there is no terminal or display is false.
        switch(type) {
          case Info : 
            if (terminal == null || !display) logger.info(message);
            else terminal.setStatusMsg(MessageType.Info, message);
            SendCommand(msg,(byte)2, (byte)1, (byte)0xf5, (byte)2); 
            break;
         case Warning : 
            if (terminal == null || !display) logger.warn(message);
            else terminal.setStatusMsg(MessageType.Warning, message);
            SendCommand(msg,(byte)2, (byte)1, (byte)0xf5, (byte)3);             
            break;
         case Error:
            if (terminal == null || !display) logger.error(message);
            else terminal.setStatusMsg(MessageType.Error, message);
            SendCommand(msg,(byte)2, (byte)1, (byte)0xf5, (byte)1);             
            break;
         case Success:
            if (terminal == null || !display) logger.info(message);
            else terminal.setStatusMsg(MessageType.Success, message);
            SendCommand(msg,(byte)2, (byte)1, (byte)0xf5, (byte)4);             
            break;
        }
        try {            
            Thread.sleep(100);
        } catch (InterruptedException ex) {
            logger.error("SendLog sleep : ",ex) ;
        }
        seq = prevseq;
    }
    void ReadParameter() {        
        send = RDI.getRDIByte();        
        SendAnalyzeResp(send, (byte)2, (byte)4, (byte)0x68, (byte)0,ResponseTimeout);
    }
    public long getInterfaceVersionIndex(String path) 
    {
        long patternIndex = -1;
        boolean patternFound=false;
        byte[] fileHeader=null;
        
        try (FileInputStream in = new FileInputStream(path)) {//try with resources
            fileHeader=new byte[2];
            in.read(fileHeader);
            long index=2;
            // Only files starting with bytes 118, 49 are scanned. Any other header returns -1.
            if (fileHeader[0]==118 && fileHeader[1]==49) {
                while ((in.available()>0) &&(!patternFound)) {

                    int length = extractG2Record(in, g2header);

                    // Returns the offset of the first record header with type 118, size 1 and
                    // count 374. The offset counts from the file start, including the 2 header
                    // bytes.
                    if (g2header.getRecType()==118 && 
                        g2header.getRecSize()==1 && 
                        g2header.getRecCount() == 374) {

                        patternFound = true;
                        patternIndex = index;

                    } else {
                        // The offset advances by the full record length, while the stream skips
                        // only the data because the header was already read.
                        index += length;
                        in.skip(g2header.getRecSize()*g2header.getRecCount());
                    }
                } 
                if (patternFound) {
                        return patternIndex;
                }else{
                        return -1;
                }        

            }

        }catch (IOException ex) {
                logger.error("getInterfaceVersionIndex : ",ex) ;
                return -1;
            }
        return -1;
    }
    private int extractG2Record(FileInputStream in, g2RecordHeaderType g2header) throws IOException{

        byte[] byteArray = null;

        byteArray = new byte[1];
        in.read(byteArray);
        g2header.setRecType(byteArray[0]);
        // sizes and counts are stored big-endian

        byteArray = new byte[2];
        in.read(byteArray);
        short temp = (short)(((0xff & byteArray[1])) + ((0xff &byteArray[0])<<8));
        g2header.setRecSize(temp);

        byteArray = new byte[2];
        in.read(byteArray);
        temp = (short)(((0xff & byteArray[1])) + ((0xff &byteArray[0])<<8));
        g2header.setRecCount(temp);

        // Total record length including the 5 header bytes. For example, size 2 and count 10 gives
        // 25.
        return g2header.getRecSize()*g2header.getRecCount()+5;
    }
    /**
     * Removes numBytes at index by buffering the tail, truncating and rewriting it. For example, a
     * 100-byte file with index 10 and 5 bytes read 85 bytes and ends at 95 bytes. The tail must
     * fit in an int-sized array.
     */
    public static void removeBytesFromFile(String path, long index, int numBytes) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(path, "rw");
        raf.seek(index+numBytes);
        byte[] restOfFile = new byte[(int) (raf.length() - index-numBytes)];

        raf.readFully(restOfFile);
        raf.setLength(index);
        raf.seek(index);
        raf.write(restOfFile);
        raf.close();
    }
}
