package IxteNix;

import java.awt.TrayIcon;

import org.slf4j.Logger;

/**
 * Runnable state machine for a remote tachograph download. Each response in resp is decoded into
 * the next value of the public state field.
 */
public class TachographRemote implements Runnable {
    /* Data of remote state machine */

    private Terminal term;
    /**
     * Last response received. getCardData takes its length from resplength, not from resp.length.
     */
    private byte[] resp;
    /**
     * Card data taken from a 0x04 authentication status, with the status byte removed.
     */
    private byte[] apdu;
    private int resplength;

    /**
     * Shared counter for negative responses, authentication errors and malformed responses.
     * Several limits (5, 10, 20) are checked against it.
     */
    private int errorcount;
    private int apduerror;

    private long dsize;
    private long downloadtime;
    private long downloadstartdate;
    private long downloadeddays;
    private byte downloadflag;
    private String CardNumber;
    private String HolderSurename;
    private String HolderFirstName;
    private byte CardIssuingMemberState;
    private boolean duplicate = false;
    private RDI RDI = new RDI();

    public State state;
    public Logger logger;

    /**
     * Decodes one response by its first byte and sets state. A response too short for the indexes
     * read is caught below and treated as a retryable error.
     */
    private void AnalyzeCANResp()
    {
        try
        {
        // Responses whose third byte is 0x78 (responsePending) are not logged, so repeated pending
        // replies do not flood the log. Responses of two bytes or fewer are always logged.
        if (resp.length > 2) {
        	  if ((resp[2] != 0x78)) 
        		logger.info("Tacograf : {}", Globals.getHexString(resp));    
        } else
      		logger.info("Tacograf : {}", Globals.getHexString(resp)); 
        switch (resp[0])
        {

            // Only 0x50 followed by 0x7e moves to RemoteCompanyCardReady. Any other second byte
            // leaves state unchanged.
            case (byte) 0x50:
                if (resp[1] == 0x7e)
                    state = State.RemoteCompanyCardReady;
                break;
                
            case (byte) 0x71: //Start routine response
                // The routine header must be 01 01 80. The authentication status byte follows at
                // index 4.
                if ((resp.length >= 4) && (resp[1] == 1) && (resp[2] == 1) && (resp[3] == (byte) 0x80)) {
                    ProcessAuthentication(resp,4);
                }
                else {
                	term.setStatusMsg(Terminal.MessageType.Error, ErrorMessages.Error.fromMessage("UnknownSubfunctionSetOrRoutineIdentifier"));
                }
                break;
                
            case (byte) 0x62: // Read Data By Communication Parameters
            	// Bytes from index 1 form the identifier and the rest is the value. The whole
            	// response is handed to RDI unchanged.
            	logger.info("RDI : {} Data : {}", new Object[]{Globals.getHexString(resp,1,3), Globals.getHexString(resp,3,resp.length)});
            	RDI.addValue(resp);
                break;
                
            case (byte) 0x77: //Transfer exit
                {
                	term.setStatusMsg(Terminal.MessageType.Info, Main.messages.getString("ExitTransfer"));
                	state = State.Break;	
                }
                break;
            case (byte) 0x7e: //Test preset
                // A zero second byte means the preset was accepted. Anything else ends
                // authentication as failed.
                if (resp[1]==0x00) {
                    state = State.StartRemoteSession;
                }
                else {
                	SendError(ErrorMessages.Error.fromMessage("CANUnknownError", Globals.getHexString(resp)), term);
                    state = State.AuthenticationFailed;
                }
                break;
            case (byte) 0x7f:
            	// Every negative response counts. Past 20 the machine restarts, and this break
            	// also skips the code analysis below.
            	errorcount++;
            	if (errorcount>20) {
            		SendError(ErrorMessages.Error.fromMessage("TooManyAuthenticationErrors"));
					state = State.Restart;
					break;
            	}
                switch (resp[1])
                {
                    // Negative reply to the session request: byte 1 is the rejected service, byte
                    // 2 the reason.
                    case (byte) 0x10:
                            switch (resp[2])
                            {
                                case (byte) 0x10: //generalReject
                                	SendError(ErrorMessages.Error.fromMessage("RemoteDownloadNotSupported"), 0);
                                	term.DelayDownload(false);
                            		state = State.AuthenticationFailed;
                            		break;
								case (byte) 0x12: //subFunctionNotSupported
								case (byte) 0x22: //conditionsNotCorrect
									SendError(ErrorMessages.Error.fromMessage("RemoteDownloadNotEnabled"), 0);
                                	term.DelayDownload(false);
                            		state = State.AuthenticationFailed;
                            		break;
                                case (byte) 0x78: //responsePending
                                    state = State.WaitResponse;
                                    // Pending replies were counted above, so this undoes that
                                    // increment. Waiting never moves errorcount toward its limits.
                                    if (errorcount > 0) errorcount--;
                                    break;
	                            default:
	                                SendError(ErrorMessages.Error.fromMessage("CANUnknownError", Globals.getHexString(resp)), term);
	                    			term.DelayDownload(false);
	                        		state = State.AuthenticationFailed;
                            	break;
                            }
                            
                        break;
                   // These codes are only logged. State is left as it was.
                   case (byte) 0x22: //Read Data By Communication Parameters Response
                	   switch (resp[2])
                	   {
                	   case (byte) 0x22: // conditionsNotCorrect
                		   logger.warn("RDI conditionsNotCorrect");
                		   break;
                	   case (byte) 0x31: // requestOutOfRange
                		   logger.warn("RDI requestOutOfRange");
                		   break;
                	   }
                	   break;
                   // Negative reply to the authentication routine. Codes 0x33 to 0x37 and unlisted
                   // codes leave state unchanged.
                   case (byte) 0x31:
                   {
                           switch (resp[2])
                           {
                               case (byte) 0x10: //generalReject
                            	   SendWarning(ErrorMessages.Error.fromMessage("TauthExpired", Main.messages.getString("AuthenticationError")));
                            	   	logger.warn("generalReject");
                            		state = State.CloseRemoteAuthentication;
                            		break;
                               case (byte) 0x11: //serviceNotSupported
                            	   SendError(ErrorMessages.Error.fromMessage("ServiceNotSupported", Main.messages.getString("AuthenticationError")));
                           			logger.error("serviceNotSupported");
                            		state = State.CloseRemoteAuthentication;
                                   break;
                               case (byte) 0x12: //subFunctionNotSupported
                            	   SendError(ErrorMessages.Error.fromMessage("SubFunctionNotSupported", Main.messages.getString("AuthenticationError")));
                           			logger.error("subFunctionNotSupported");
                            		state = State.CloseRemoteAuthentication;
                                   break;
                               case (byte) 0x13: //incorrectMessageLengthOrInvalidFormat
                            	   SendError(ErrorMessages.Error.fromMessage("IncorrectMessageLength", Main.messages.getString("AuthenticationError")));
                           			logger.error("incorrectMessageLengthOrInvalidFormat");
                            		state = State.CloseRemoteAuthentication;
                                   break;
                               case (byte) 0x21: //busyRepeatRequest
                            	   SendError(ErrorMessages.Error.fromMessage("TachographBusy", Main.messages.getString("AuthenticationError")));
                           			logger.error("busyRepeatRequest");
                           			term.DelayDownload(true);
                            		state = State.AuthenticationFailed;
                                   break;
                               case (byte) 0x22: //conditionsNotCorrect
                            	   SendWarning(ErrorMessages.Error.fromMessage("TauthIsActive", Main.messages.getString("AuthenticationError")));
                           			logger.error("conditionsNotCorrect");
                            		state = State.CloseRemoteAuthentication;
                                   break;
                               case (byte) 0x24: //requestSequenceError
                            	   SendError(ErrorMessages.Error.fromMessage("RequestSequenceError", Main.messages.getString("AuthenticationError")));
                           			logger.error("requestSequenceError");
                            		state = State.CloseRemoteAuthentication;
                                   break;
                               case (byte) 0x31: //requestOutOfRange
                            	   SendError(ErrorMessages.Error.fromMessage("RequestOutOfRange", Main.messages.getString("AuthenticationError")));
                           			logger.error("requestOutOfRange");
                            		state = State.CloseRemoteAuthentication;
                                   break;
                               case (byte) 0x33: //securityAccessDenied
                                   break;
                               case (byte) 0x35: //invalidKey
                                   break;
                               case (byte) 0x36: //exceedNumberOfAttempts
                                   break;
                               case (byte) 0x37: //requiredTimeDelayNotExpired
                                   break;
                               case (byte) 0x78: //responsePending
                                   state = State.WaitResponse;
                                   if (errorcount > 0) errorcount--;
                                   break;
                               case (byte) 0x7F: //serviceNotSupportedInActiveSession
                            	   SendError(ErrorMessages.Error.fromMessage("ServiceNotSupportedInActiveSession", Main.messages.getString("AuthenticationError")));
                           			logger.error("serviceNotSupportedInActiveSession");
                                // Unlike the other codes here, this restarts the session instead
                                // of closing authentication.
                                state = State.StartRemoteSession;
                                   break;
                               default:
                           			break;
                           }
                           
                           
                   }
                  
                   break;
                    
                    // Negative reply to the transfer request. Most codes resend the request until
                    // errorcount exceeds 5 and only then close authentication.
                    case (byte) 0x35: //Transfer request response
                        switch (resp[2])
                        {
                            case (byte) 0x10: //generalReject
                            		term.setStatusMsg(Terminal.MessageType.Error, ErrorMessages.Error.fromMessage("TauthExpired", Main.messages.getString("RequestUploasError")));
                            		logger.warn("generalReject");
                            		state = State.CloseRemoteAuthentication;
                                    break;
                            case (byte) 0x11: //serviceNotSupported
                            	 if (errorcount>5) {
                            		 DisplayError(ErrorMessages.Error.fromMessage("ServiceNotSupported", Main.messages.getString("RequestUploasError")));
                            		 state = State.CloseRemoteAuthentication;
                            	 } else {
                            		 logger.warn("serviceNotSupported");
                            		 SetResendState();
                            	 }
                                break;
                            case (byte) 0x13: //incorrectMessageLengthOrInvalidFormat
                           	 	if (errorcount>5){
                           	 		term.setStatusMsg(Terminal.MessageType.Error, ErrorMessages.Error.fromMessage("IncorrectMessageLength", Main.messages.getString("RequestUploasError")));
                           	 		state = State.CloseRemoteAuthentication;
                           	 	} else {
                           	 		logger.warn("RequestUploasErrorIncorrectMessageLength");
                           	 		SetResendState();
                           	 		}
                                break;
                            case (byte) 0x21: //busyRepeatRequest
                         	   SendError(ErrorMessages.Error.fromMessage("TachographBusy", Main.messages.getString("AuthenticationError")));
                       			logger.error("busyRepeatRequest");
                       			term.DelayDownload(true);
                        		state = State.AuthenticationFailed;
                               break;
                            case (byte) 0x22: //conditionsNotCorrect
                            	if (errorcount>5) {
									term.setStatusMsg(Terminal.MessageType.Error, ErrorMessages.Error.fromMessage("DataTransferAlreadyInProgress", Main.messages.getString("RequestUploasError")));
									state = State.CloseRemoteAuthentication;
								} else {
									logger.warn("conditionsNotCorrect");
									SetResendState();
								}
                                break;
                            case (byte) 0x31: //requestOutOfRange
                            	if (errorcount>5) {
									term.setStatusMsg(Terminal.MessageType.Error, ErrorMessages.Error.fromMessage("RequestOutOfRange", Main.messages.getString("RequestUploasError")));
									state = State.CloseRemoteAuthentication;
								} else {
									logger.warn("requestOutOfRange");
									SetResendState();
								}
                                break;
                            case (byte) 0x78: //responsePending
                                state = State.WaitResponse;
                                if (errorcount > 0) errorcount--;
                                break;
                            case (byte) 0x7f: //serviceNotSupportedInActiveSession
                            	term.setStatusMsg(Terminal.MessageType.Error, ErrorMessages.Error.fromMessage("ServiceNotSupportedInActiveSession", Main.messages.getString("RequestUploasError")));
                           			logger.warn("serviceNotSupportedInActiveSession");
                                // The session is restarted first. The request is resent only if
                                // the restart left the machine in RemoteCompanyCardReady.
                                StartRemoteSession();
                                if (state == State.RemoteCompanyCardReady) {
                                	SetResendState();
                                }
                                break;
                        }
                        
                        break;
                    // Negative reply to transfer exit. It follows the same resend-until-over-5
                    // rule as the transfer request.
                    case (byte) 0x37: //Transfer exit response
                    	
                        switch (resp[2])
                        {
                            // Only a status message is set here. State is left unchanged.
                            case (byte) 0x10: //generalReject
                                term.setStatusMsg(Terminal.MessageType.Error, ErrorMessages.Error.fromMessage("TauthExpired", Main.messages.getString("TransferExitError")));
                                break;
                            case (byte) 0x11: //serviceNotSupported
                            	 if (errorcount>5) {
                            		 term.setStatusMsg(Terminal.MessageType.Error, ErrorMessages.Error.fromMessage("ServiceNotSupported", Main.messages.getString("TransferExitError")));
                            		 state = State.CloseRemoteAuthentication;
                            	 } else {
                            		 logger.warn("serviceNotSupported");
                            		 SetResendState();
                            	 }
                                break;
                            case (byte) 0x13: //incorrectMessageLengthOrInvalidFormat
                           	 	if (errorcount>5){
                           	 		term.setStatusMsg(Terminal.MessageType.Error, ErrorMessages.Error.fromMessage("IncorrectMessageLength", Main.messages.getString("TransferExitError")));
                           	 		state = State.CloseRemoteAuthentication;
                           	 	} else {
                           	 		logger.warn("incorrectMessageLengthOrInvalidFormat");
                           	 		SetResendState();
                           	 	}
                                break;
                            case (byte) 0x21: //busyRepeatRequest
                           	   SendError(ErrorMessages.Error.fromMessage("TachographBusy", Main.messages.getString("AuthenticationError")));
                          			logger.error("busyRepeatRequest");
                          			term.DelayDownload(true);
                           		state = State.AuthenticationFailed;
                                  break;
                            case (byte) 0x22: //conditionsNotCorrect
                            	if (errorcount>5) {
									term.setStatusMsg(Terminal.MessageType.Error, ErrorMessages.Error.fromMessage("ConditionNotCorrect", Main.messages.getString("TransferExitError")));
									state = State.CloseRemoteAuthentication;
								} else {
									logger.warn("conditionsNotCorrect");
									SetResendState();
								}
                                break;
                            case (byte) 0x24: //requestSequenceError
                            	if (errorcount>5) {
									term.setStatusMsg(Terminal.MessageType.Error, ErrorMessages.Error.fromMessage("RequestSequenceError", Main.messages.getString("TransferExitError")));
									// After too many sequence errors this returns to
									// Authentificated rather than closing authentication.
									state = State.Authentificated;
								} else {
									logger.warn("requestSequenceError");
									SetResendState();
								}
                                break;
                            case (byte) 0x31: //requestOutOfRange
                            	if (errorcount>5) {
									term.setStatusMsg(Terminal.MessageType.Error, ErrorMessages.Error.fromMessage("RequestOutOfRange", Main.messages.getString("TransferExitError")));
									state = State.CloseRemoteAuthentication;
								} else {
									logger.warn("requestOutOfRange");
									SetResendState();
								}
                                break;
                            case (byte) 0x78: //responsePending
                                state = State.WaitResponse;
                                if (errorcount > 0) errorcount--;
                                break;
                            case (byte) 0x7f: //serviceNotSupportedInActiveSession
                            	term.setStatusMsg(Terminal.MessageType.Error, ErrorMessages.Error.fromMessage("ServiceNotSupportedInActiveSession", Main.messages.getString("TransferExitError")));
                           			logger.warn("serviceNotSupportedInActiveSession");
                                StartRemoteSession();
                                // After the session restart, the machine goes back to
                                // Authentificated so the transfer can be requested again.
                                state = State.Authentificated;
                                break;
                        }
                        
                        break;
                    // There is no break after this inner switch, so 0x3e replies also go through
                    // the default code check below.
                    case (byte) 0x3e:
                    	 switch (resp[2])
                         {
                             case (byte) 0x78: //responsePending
                                 state = State.WaitResponse;
                                 if (errorcount > 0) errorcount--;
                                 break;
                         }
                    // For any service not listed, only responsePending is tolerated. Every other
                    // code fails authentication.
                    default:
                        switch (resp[2])
                        {
                            case (byte) 0x78: //responsePending
                                state = State.WaitResponse;
                                if (errorcount > 0) errorcount--;
                                break;
                            default:
                            	SendError(ErrorMessages.Error.fromMessage("CANUnknownError", Globals.getHexString(resp)), term);
                        		state = State.AuthenticationFailed;
                                break;
                        }
                         
                        
                }
                break;
            default:
                {
                	// The even codes 0x02 to 0x10 are bare authentication status bytes with no
                	// routine header. They are processed from index 0.
                	if ((resp[0]!=0x02) && (resp[0]!=0x04) && (resp[0]!=0x06) &&  (resp[0]!=0x08) && (resp[0]!=0x0a) &&
                	 (resp[0] != 0x0c) && (resp[0] != 0x0e) && (resp[0] != 0x10)) {
                    	SendError(ErrorMessages.Error.fromMessage("CANUnknownError", Globals.getHexString(resp)), term);
                    	state = State.CloseRemoteAuthentication;
                	} else {
                		ProcessAuthentication(resp,0);
                	}
                }
                break;
        }
        } catch (ArrayIndexOutOfBoundsException e) {
        	logger.error("AnalyzeCANResp", e);
        	errorcount++;
	           	if (errorcount<10) {
	           		SetResendState();
	           	} else {
	           		state = State.AuthenticationFailed;
	           	}
        }
    }

    /**
     * index points at the status byte. It is 4 after a routine header and 0 for a bare status.
     */
    private void ProcessAuthentication(byte[] resp,int index)
    {
        switch (resp[index])
        {   
            case (byte) 0x02: // Company card waiting for download
                state = State.CompanyCardToVUDataNoData;
                break;
            case (byte) 0x04: // Company card data for VU
            	state = State.CompanyCardToVUData;
            	// Everything after the status byte becomes the APDU. For example, index 4 with a
            	// 20-byte response gives 15 bytes copied from resp[5]. A status byte at the end
            	// gives an empty array.
            	apdu=new byte[resp.length-(index+1)];
                System.arraycopy(resp, index+1, apdu, 0, resp.length-(index+1));
            	break;
            case (byte) 0x06: // Company card waiting for upload
                state = State.RemoteDownloadDataRequest;
                break;
            case (byte) 0x08: // Company card authentificated
                state = State.Authentificated;
                break;
            case (byte) 0x0a: // Company card ready for start session
                state = State.StartRemoteSession;
                break;
            case (byte) 0x0c: // APDU error
            	// Each APDU error closes authentication so it can be retried. Past 20 the card
            	// reader is reconnected and the machine restarts.
            	term.setStatusMsg(Terminal.MessageType.Warning, "APDUError.");
                apduerror++;
            	if (apduerror>20)  {
	            	DisplayError(ErrorMessages.Error.fromMessage("TooManyAPDUErrors"));
	            	Main.sc.RecconnectCard();
	                state = State.Restart;
            	} else {
            		state = State.CloseRemoteAuthentication;
            	}
                break;
            case (byte) 0x0e: // Authentification error
                // Uses the same counter as negative responses, so both kinds of error count toward
                // the limit of 20.
                errorcount++;
                if (errorcount > 20) {
                	SendError(ErrorMessages.Error.fromMessage("TooManyAuthenticationErrors"));
            		state = State.Restart;
            		term.DelayDownload(false);
                } else {
                	SendWarning(Main.messages.getString("AuthenticationError"));
                	state = State.CloseRemoteAuthentication;
                }
                break;    
            case (byte)0x10:
            	errorcount++;
            	// From the fifth counted error on, the user is alerted and both next download
            	// dates are pushed back by DelayTachographSignatureError. The errors below are
            	// sent every time.
            	if (errorcount>=5) {
	            	String msg = Globals.Stringformat(Main.messages.getString("CompanyCardProbablyExpired"), Settings.getCompanyCard());
	            	Globals.showMessageDialogCountDown(Main.TermTable, msg , Main.GetName() + Main.messages.getString("ErrorTitle") , 0, 20 );
	            	Globals.DisplayTrayMessage(Main.GetName() + Main.messages.getString("ErrorTitle"), msg, TrayIcon.MessageType.ERROR);
	            	term.setTachographNextDownloadDate(System.currentTimeMillis()+Globals.DelayTachographSignatureError);
	            	term.setCardNextDownloadDate(System.currentTimeMillis()+Globals.DelayTachographSignatureError);
            	}
            	SendError(ErrorMessages.Error.fromMessage("CompanyCardExpiredOrNotLocked"), 0);
            	SendError(Globals.Stringformat(ErrorMessages.Error.fromMessage("CompanyCardExpiredOrNotLocked"), Main.sc.getCompanycard().getCardNumber(), Main.sc.getCompanycard().getCompanyName()), 0);
            	state = State.AuthenticationFailed;
            	break;
            default:
                // An unknown status sets a message only. State is left unchanged.
                term.setStatusMsg(Terminal.MessageType.Error,
                		ErrorMessages.Error.fromMessage("UnknownSubfunctionSetOrRoutineIdentifier"));
                break;
        }
    }
    
    /**
     * Parses the driver card header in resp. It returns true when the download must stop, with
     * state already set to the reason, and false to continue. Below 108 bytes only the header
     * fields are read.
     */
    private boolean getCardData() {
        duplicate = false;
        // Header fields are read at offsets 0, 4, 8 and 12, and the flag at 16. Times arrive in
        // seconds and are converted to milliseconds.
        dsize = Globals.ReadLongFromArray(resp, 0);
        downloadtime =  Globals.ReadLongFromArray(resp, 4)*1000L;
        // An unset terminal date, a zero time, or a time more than one day (86400000 ms) in the
        // future is replaced by the current time.
        if (term.DateNotSet() || (downloadtime ==0) || (downloadtime>(System.currentTimeMillis()+86400000L))) downloadtime = System.currentTimeMillis();
        downloadstartdate =  Globals.ReadLongFromArray(resp, 8)*1000L;
        downloadeddays = Globals.ReadLongFromArray(resp, 12);
        downloadflag = resp[16];
        if (resplength>=108) {
            // Holder block: card number in bytes 18 to 33, surname in 34 to 69, first name in 70
            // to 105, member state at 106.
            CardNumber = new String(resp, 18 ,16);
            HolderSurename = Globals.GetStringFromByteArray(resp, 34, 36);
            HolderFirstName = Globals.GetStringFromByteArray(resp, 70, 36);
            CardIssuingMemberState = resp[106];
            // 31536000000 ms is 365 days. Unless the download is manual, a card last downloaded
            // more than a year ago is not downloaded.
            if (!term.isManualdownload() && (System.currentTimeMillis()-downloadtime>31536000000l)) {
            		SendWarning(Globals.Stringformat(Main.messages.getString("DriverCardDownloadToOld"), CardNumber, Globals.getFormatedDayHour(downloadtime, false)));
            		state=State.AbortDownload;
            		return true;
            }
            // Find can we accept card
            DriverCard d = DriverCard.getDriverCardbyCardNumber(CardNumber);
            if (d==null) {
            	logger.info("Can't find driver : " + HolderFirstName + " " + 
            			HolderSurename + " card number : " + CardNumber);
            	 // An unknown card whose number is not purely alphanumeric, while NoFreeSpaceCheck
            	 // holds, sends the machine to FormatFileSystem.
            	 if ((!CardNumber.matches("[A-Za-z0-9]+")) && term.NoFreeSpaceCheck()) {
             		SendWarning(Globals.Stringformat(Main.messages.getString("CardNumberNotValidFormat"), CardNumber));
             		state= State.FormatFileSystem;
             		return true;
             	}
            }
            logger.info("isManualdownload: " + term.isManualdownload() + " isWebinitializeddownload: " + term.isWebinitializeddownload() + " isCompanydownload: " + term.isCompanydownload());
            // Early-download checks apply only to known drivers and only to automatic downloads.
            // Manual, web-initialized and company downloads skip them.
            if (d!=null && !term.isManualdownload() && !term.isWebinitializeddownload() && !term.isCompanydownload()) {
            	
            	// Integer division truncates. For example, 2 days 23 hours left gives 2 and
            	// aborts, while 1 day 23 hours gives 1 and lets the download go on.
            	long daysleft = (Settings.getNextCardDownloadDate(d.getLastDownloadDate())-System.currentTimeMillis())/86400000L;
            	logger.info("Days left for driver " + HolderFirstName + " " + HolderSurename + " : "+Long.toString(daysleft));
                logger.info("Last download :"+d.getLastDownloadDate() +" : "+Globals.getFormatedDayHour(d.getLastDownloadDate(),true));

                long nextdownload = Settings.getNextCardDownloadDate(d.getLastDownloadDate());
                logger.info("Download date :"+downloadtime + " : " +Globals.getFormatedDayHour(downloadtime,true));
                logger.info("Should be downloaded on :"+nextdownload + " : " +Globals.getFormatedDayHour(nextdownload,true));
                logger.info("Remainer : " + Math.abs(d.getLastDownloadDate() - downloadtime) % 3600000l + " difference :" + Math.abs(d.getLastDownloadDate() - downloadtime));
                if (daysleft > 1) {
                	 String msg = Globals.Stringformat(Main.messages.getString("NoDriverCardDownload"), HolderSurename, HolderFirstName, CardNumber, Long.toString(daysleft));
                	 SendNotification(msg);
                     term.setCardLastDownloadDate(downloadtime,false);
                     
                     // The terminal's next card download date is capped at the driver's, and reset
                     // to it if already past. The later check sees the value set by the first.
                     if (term.getCardNextDownloadDate() > nextdownload) {
                         logger.info("Terminal next card download date (" +Globals.getFormatedDayHour(term.getCardNextDownloadDate(),true) + ") was greater than card next download date(" +Globals.getFormatedDayHour(nextdownload,true) +")");
                         term.setCardNextDownloadDate(nextdownload);
                     }
                     if (term.getCardNextDownloadDate() < System.currentTimeMillis()) {
                         logger.info("Terminal next card download date (" +Globals.getFormatedDayHour(term.getCardNextDownloadDate(),true) + ") was in the past.");
                         term.setCardNextDownloadDate(nextdownload);
                     }
                     
                     state =State.AbortDownload;
                     return true;
                } else if (d.getLastDownloadDate()>=downloadtime) {
                	String msg;
                	if (d.getLastDownloadDate()==downloadtime) {
                		msg = Globals.Stringformat(Main.messages.getString("DriverCardAlreadyDownloaded"), HolderSurename, HolderFirstName, CardNumber, d.getLastDownloadDateFormatString());
                	} else {
                		msg = Globals.Stringformat(Main.messages.getString("DriverCardNewerDownload"), HolderSurename, HolderFirstName, CardNumber, d.getLastDownloadDateFormatString(), Globals.getFormatedDayHour(downloadtime, false));
                	}
                	SendNotification(msg);
                	state =State.AbortDownload;
                	return true;
                } else if ((Math.abs(d.getLastDownloadDate() - downloadtime) % 3600000l) == 0) {
                	// For example, a difference of exactly 3600000 ms (one hour) aborts. A
                	// difference of 86400000 ms or more lets the download go on.
                	if (Math.abs(d.getLastDownloadDate() - downloadtime)<86400000l) {
                		String msg = Globals.Stringformat(Main.messages.getString("DriverCardAlreadyDownloadedDate"), HolderSurename, HolderFirstName, CardNumber, d.getLastDownloadDateFormatString(), Globals.getFormatedDayHour(downloadtime, false));
                    	SendNotification(msg);
                    	state =State.AbortDownload;
                    	return true;
                	}
                } 
            }
        }
        // Reached when the header is short, or when no check applies, meaning the card is
        // downloaded.
        return false;
    }
}
