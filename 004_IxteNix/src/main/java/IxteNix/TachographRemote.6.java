package IxteNix;

import com.svt.tachosafe.api.core.helper.ParseTachoDownload;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public class TachographRemote  implements Runnable {
	private Terminal term;
	private byte[] resp;
	private int resplength;
	private long downloaddays;
	private long downloadtime;
	private long downloadstartdate;
	private long downloadeddays;
	private TachoParser tachoParser;
	public State state;
	public Logger logger;

	/**
	 * Parses the file with a fresh TachoParser and reports each finding. Returns true whenever a
	 * check scheduled deletion, a retry, a delay or a new state.
	 */
	private boolean CheckTachographFile(String filename) {
		tachoParser = new TachoParser(logger, Main.sc);
		tachoParser.ParseTachoDownload(filename);
		ArrayList<TachoParser.Error> error = tachoParser.getError();
		logger.info(error.toString());
		String stringerror;

		boolean ret = false;
		// The lock-in message is skipped when the signature failed.
		if (!tachoParser.isCompanyCardLockedIn() && !error.contains(TachoParser.Error.Signature)) {
			stringerror = Globals.Stringformat(Main.messages.getString("CompanyCardNotLockedIn"), tachoParser.getCardNumber(), tachoParser.getCompanyName());
			DisplayError(stringerror);
		}
		if (tachoParser.isCompanyCardLockedOut()) {
			stringerror = Globals.Stringformat(Main.messages.getString("CompanyCardLockedOut"), Globals.getFormatedDayHour(tachoParser.getLastLockOutDate(), true));
			SendError(stringerror);
			// Next try in 86400000 ms, which is 24 hours.
			term.setTachographNextDownloadDate(System.currentTimeMillis() + 86400000L);
		}
		if (tachoParser.isOtherCompanyCardLockedIn()) {
			if (tachoParser.isSameCompanyCompanyCard()) {
				stringerror = Globals.Stringformat(Main.messages.getString("OtherCompanycardSaneCompanyLockedIn"), tachoParser.getLastLockInCardNumber(), tachoParser.getLastLockInCompanyName());
			} else {
				stringerror = Globals.Stringformat(Main.messages.getString("OtherCompanycardLockedIn"), tachoParser.getLastLockInCardNumber(), tachoParser.getLastLockInCompanyName());
			}
			SendError(stringerror);
			term.setTachographNextDownloadDate(System.currentTimeMillis() + 86400000L);
		}
		if (tachoParser.isNoCompanyCardLockedIn()) {
			SendError(Main.messages.getString("NoCompanyCardLockedIn"));
		}
		if (tachoParser.isTest()) {
			SendWarning(Main.messages.getString("TestTachograph"));
		}
		if (tachoParser.isNoActivityRecord()) {
			if (!tachoParser.getNoActivityDay().isEmpty()) {
				String days = String.join(",", tachoParser.getNoActivityDay());
				stringerror = Globals.Stringformat(Main.messages.getString("NoActivityRecord"), days);
				SendError(stringerror);
			}
			if (!tachoParser.getNoActivityStart().isEmpty()) {
				for (int i = 0; i < tachoParser.getNoActivityStart().size(); i++) {
					// Assumes the end list holds at least as many entries as the start list.
					stringerror = Globals.Stringformat(Main.messages.getString("NoActivityRecordBetween"), tachoParser.getNoActivityStart().get(i), tachoParser.getNoActivityEnd().get(i));
					SendError(stringerror);
				}
			}
		}
		if (tachoParser.isNoEventAndFaults()) {
			SendError(Main.messages.getString("MissingEventAndFaults"));
			// Only automatic downloads mark the file for deletion and reschedule. Manual ones only
			// report.
			if (!term.isManualdownload()) {
				term.setDeletetachograph(true);
				term.setDownloadeventsandfaults(true);
				term.setTachographNextDownloadDate(System.currentTimeMillis() + Globals.DelayTachographSignatureError);
			}
			CheckDownloadCards();
			ret = true;
		}
		if (tachoParser.isNoTechnicalData()) {
			SendError(Main.messages.getString("MissingTechnicalData"));
			if (!term.isManualdownload()) {
				term.setDeletetachograph(true);
				term.setDownloadtechnicaldata(true);
				term.setTachographNextDownloadDate(System.currentTimeMillis() + Globals.DelayTachographSignatureError);
			}
			CheckDownloadCards();
			ret = true;
		}
		if (tachoParser.isOtherDataInIt()) {
			ArrayList<int[]> index = tachoParser.getOtherDataIndex();
			ArrayList<byte[]> otherdata = tachoParser.getOtherData();
			for (int i = 0; i < index.size(); i++) {
				// Offsets are shown in hex, and the last argument is the length, end minus start.
				SendError(Globals.Stringformat(Main.messages.getString("HasOtherDataInIt"), "0x" + Integer.toHexString(index.get(i)[0]), "0x" + Integer.toHexString(index.get(i)[1]),
						(index.get(i)[1] - index.get(i)[0])));
				byte[] data = otherdata.get(i);
				// log the unexpected data as hex in chunks of 124 bytes
				for (int j = 0; j < data.length; j += 124) {
					// The last chunk is clamped. For example, 300 bytes give 0-124, 124-248 and
					// 248-300, each prefixed with the hex offset of the index start plus j.
					int to = j + 124 > data.length ? data.length : j + 124;
					String senderror = Integer.toHexString(index.get(i)[0] + j) + ":" + Globals.getHexString(data, j, to);
					SendLog(senderror, Terminal.MessageType.Error, term, false);
				}
			}
			if (!term.isManualdownload()) {
				term.setDeletetachograph(true);
				term.setTachographNextDownloadDate(System.currentTimeMillis() + Globals.DelayTachographDownload);
			}
			CheckDownloadCards();
			ret = true;
		}
		// Only an error-free file resyncs the local download time, day count and start date. A
		// time or day-count mismatch also marks the tachograph file for deletion.
		if (error.isEmpty()) {
			if (tachoParser.getDownloadTimes() != downloadtime) {
				logger.info("Download time didn't match. Sent download time : " + downloadtime + " in overview : " + tachoParser.getDownloadTimes());
				downloadtime = tachoParser.getDownloadTimes();
				term.setDeletetachograph(true);
			}
			if (downloadeddays != tachoParser.getDownloadDays()) {
				logger.info("Downloaded days: " + downloadeddays + " not equal with activities count: " + tachoParser.getDownloadDays());
				downloadeddays = tachoParser.getDownloadDays();
				term.setDeletetachograph(true);
			}
			if (downloadstartdate != tachoParser.getFirstActivity()) {
				logger.info("Downloaded start date: " + downloadstartdate + " not equal with activities count: " + tachoParser.getDownloadDays());
				downloadstartdate = tachoParser.getFirstActivity();
			}
		} else {
			// Each error is handled in list order, so a later case can overwrite the state and
			// schedule set by an earlier one.
			Iterator er = error.iterator();
			while (er.hasNext()) {
				TachoParser.Error e = (TachoParser.Error) er.next();
				switch (e) {
				case EventAndFaultsZeroSignature:
					SendError(Main.messages.getString("EventAndFaultsZeroSignatureExplain"));
					break;
				case TechnicalDataZeroSignature:
					SendWarning(Main.messages.getString("TechnicalDataZeroSignatureExplain"));
					break;
				case NoActivityRecord:
				case NoActivityChangeInfo:
					DisplayError(Main.messages.getString("NoActivityFound"));
					// Both sides are cut to whole UTC days in seconds, so the test holds only when
					// the lock-in happened on the current UTC day.
					if (tachoParser.getLockinDate() / 86400000L * 86400L == System.currentTimeMillis() / 86400000L * 86400L) {
						DisplayError(Main.messages.getString("CompanyCardLockedInToday"));
						term.setDeletetachograph(true);
						term.setTachographNextDownloadDate(tachoParser.getLockinDate() + 86400000L);
						CheckDownloadCards();
						ret = true;
					} else {
						if (tachoParser.isCompanyCardLockedIn()) {
							if (downloadstartdate < tachoParser.getLockinDate()) {
								// Restarts the range at the lock-in UTC day, in seconds. The day
								// count shown below is downloaddays divided by 86400.
								setDownloadTachogaph(tachoParser.getLockinDate() / 86400000L * 86400L, term.getDownloadto());
								if (term.isManualdownload()) {
									SendNotification(Globals.Stringformat(Main.messages.getString("DownloadNrOfDaysToGetActivity"), downloaddays / 86400L));
									state = State.InitializeDownload;
									ret = true;
								} else {
									SendNotification(Globals.Stringformat(Main.messages.getString("TryingToDownloadNrOfDaysToGetActivity"), downloaddays / 86400L));
									state = State.InitializeDownload;
									term.setManualdownload(true);
									ret = true;
								}
							} else {
								DisplayError(Main.messages.getString("PleaseCheckTachograph"));
								term.setDeletetachograph(true);
								term.setTachographNextDownloadDate(System.currentTimeMillis() + Globals.DelayTachographSignatureError);
								CheckDownloadCards();
								ret = true;
							}
						} else {
							term.setDeletetachograph(true);
							term.setTachographNextDownloadDate(System.currentTimeMillis() + Globals.DelayTachographSignatureError);
							CheckDownloadCards();
							ret = true;
						}
					}
					break;
				// This case always returns true.
				case Signature:
					boolean downloadagain = false;
					if (!tachoParser.getSignError().isEmpty()) {
						SendError(Globals.Stringformat(Main.messages.getString("SignatureErrors"),
								tachoParser.getSignError().stream().distinct().map(e1 -> Main.messages.getString(e1.toString())).collect(Collectors.joining(", "))));
						if (term.isManualdownload() && !term.isWebinitializeddownload()) {
							Iterator it = tachoParser.getSignError().iterator();
							while (it.hasNext()) {
								ParseTachoDownload.Errors e1 = (ParseTachoDownload.Errors) it.next();
								logger.error("Signature error : " + e1.name());
								// Errors are handled in list order. A later overview, certificate,
								// event or technical error cancels a retry set by an earlier
								// detailed speed error.
								switch (e1) {
								case DetailedSpeedSignatureError:
									// retry the download without detailed speed data
									term.setDownloaddetailedspeed(false);
									downloadagain = true;
									break;
								case EventAndFaultsSignatureError:
								case TechnicalDataSignatureError:
								case OverViewSignatureError:
								case CertificateError:
									downloadagain = false;
									break;
								}
							}
						} else {
							// Downloads that are not manual, or were started from the web, are
							// only rescheduled.
							term.setTachographNextDownloadDate(System.currentTimeMillis() + Globals.DelayTachographSignatureError);
						}
					}
					if (!tachoParser.getActivitySignError().isEmpty()) {
						SendError(Globals.Stringformat(Main.messages.getString("ActivitySignatureError"),
								tachoParser.getActivitySignError().stream().map(date -> Globals.getFormatedDate(((Long) date).longValue(), false, false, true)).collect(Collectors.joining(", "))));
						term.logger.info("isManualdownload : " + term.isManualdownload() + " isWebinitializeddownload : " + term.isWebinitializeddownload());
						if (term.isManualdownload() && !term.isWebinitializeddownload()) {
							Iterator it = tachoParser.getActivitySignError().iterator();
							while (it.hasNext()) {
								// day of the faulty activity record, in seconds
								long datetime = (Long) it.next() / 1000L;
								datetime = datetime - datetime % 86400L;
								term.logger.info("getDownloadfrom : " + term.getDownloadfrom() + " getDownloadto : " + term.getDownloadto() + " datetime : " + datetime + " downloadagain : " + downloadagain);
								// A faulty day after the first two days of the range ends the
								// range the day before it. A faulty first or second day starts the
								// range the day after it. Any other day leaves downloadagain
								// unchanged.
								if (term.getDownloadfrom() + 86400L < datetime && datetime < term.getDownloadto()) {
									setDownloadTachogaph(term.getDownloadfrom(), datetime - 86400L);
									downloadagain = true;
								} else if (term.getDownloadfrom() == datetime || term.getDownloadfrom() + 86400L == datetime) {
									setDownloadTachogaph(datetime + 86400L, term.getDownloadto());
									downloadagain = true;
								}
								term.logger.info("getDownloadfrom : " + term.getDownloadfrom() + " getDownloadto : " + term.getDownloadto() + " datetime : " + datetime + " downloadagain : " + downloadagain);
							}
						}
					}
					// A test tachograph skips the error and deletion, but the next download is
					// still delayed unless a retry is set.
					if (!tachoParser.isTest() && !downloadagain) {
						SendError(Main.messages.getString("TachographSignatureError"));
						term.setDeletetachograph(true);
						term.setTachographNextDownloadDate(System.currentTimeMillis() + Globals.DelayTachographSignatureError);
						CheckDownloadCards();
					}
					// A retry closes remote authentication before downloading again.
					if (downloadagain) {
						term.setDownloadTachograph();
						state = State.CloseRemoteAuthentication;
					} else {
						term.setTachographNextDownloadDate(System.currentTimeMillis() + Globals.DelayTachographSignatureError);
					}
					ret = true;
					break;
				case NoActivityOnTheFirstDate:
					String from = Globals.getFormatedDayHour(tachoParser.getFirstActivity(), true);
					String to = Globals.getFormatedDayHour(tachoParser.getLastActivity(), true);
					SendWarning(Globals.Stringformat(Main.messages.getString("ActivitysFromTo"), from, to));
					break;
				case NoActivityOnTheLastDate:
					from = Globals.getFormatedDayHour(tachoParser.getFirstActivity(), true);
					to = Globals.getFormatedDayHour(tachoParser.getLastActivity(), true);
					SendWarning(Globals.Stringformat(Main.messages.getString("ActivitysFromTo"), from, to));
					if (tachoParser.isCompanyCardLockedIn()) {
						// Whole days between the last activity and the download time, truncated.
						// For example, 3.5 days gives 3, and the result is negative if the last
						// activity is earlier.
						long days = (tachoParser.getLastActivity() - downloadtime) / 86400000L;
						SendWarning(Globals.Stringformat(Main.messages.getString("NoActivityDays"), days));
					}
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * Reports a card inserted or removed, using the card type byte and the ASCII card number in
	 * resp. A driver card can also trigger a card download.
	 */
	private void CardInsertedRemoved(Terminal terminal, boolean inserted) {
		String cardtype;
		// resp[18] holds the slot index, resp[19] the card type, the card number follows
		String slot = Integer.toString(resp[18] + 1);
		switch (resp[19]) {
		case 1:
			cardtype = Main.messages.getString("DriverCard");
			break;
		case 2:
			cardtype = Main.messages.getString("WorkshopCard");
			break;
		case 3:
			cardtype = Main.messages.getString("ControlCard");
			break;
		case 4:
			cardtype = Main.messages.getString("CompanyCard");
			break;
		case 5:
			cardtype = Main.messages.getString("ManufacturingCard");
			break;
		default:
			cardtype = Main.messages.getString("UnknownCard");
			break;
		}
		// The card number is every byte from index 20 up to resplength. A resplength below 20
		// makes this constructor throw.
		String cardnumber = new String(resp, 20, resplength - 20, StandardCharsets.US_ASCII);
		// Non-ASCII numbers are reported as hex, with no card lookup.
		if (Globals.isASCII(cardnumber)) {
			DriverCard card;
			card = DriverCard.getDriverCardbyCardNumber(cardnumber);
			long now = System.currentTimeMillis();
			if (card == null) {
				String msg;
				if (inserted) {
					msg = Main.messages.getString("DriverCardInserted");
					if (resp[19] == 1) {
						terminal.setCardNextDownloadDate(now + Globals.WaitDriverCardDownloadTime);
						// Only states 64, 8 and 0 are reset to 1. Any other state is kept.
						if (terminal.getTerminalState() == 64 || terminal.getTerminalState() == 8
								|| terminal.getTerminalState() == 0)
							terminal.setTerminalState((byte) 1);
					}
				} else {
					msg = Main.messages.getString("DriverCardRemoved");
				}
				SendNotification(Globals.Stringformat(msg, cardtype, cardnumber, slot), terminal);
			} else {
				String msg;
				if (inserted) {
					msg = Main.messages.getString("DriverCardOwnerInserted");
					// A known card triggers a download only if its next download is due before now
					// plus DelayCardDownload.
					if (card.getNextDownloadDate() < now + Globals.DelayCardDownload) {
						terminal.setCardNextDownloadDate(now + Globals.WaitDriverCardDownloadTime);
						if (terminal.getTerminalState() == 64 || terminal.getTerminalState() == 8
								|| terminal.getTerminalState() == 0)
							terminal.setTerminalState((byte) 1);
					}
					// Any slot other than "1" is stored as driver card 2.
					if (slot.equals("1")) {
						terminal.setLastdrivercard1number(cardnumber);
					} else
						terminal.setLastdrivercard2number(cardnumber);
				} else {
					msg = Main.messages.getString("DriverCardOwnerRemoved");
				}
				SendNotification(Globals.Stringformat(msg, cardtype, cardnumber, card.getFirstName(), card.getLastName(), slot), terminal);
			}
		} else {
			String msg;
			if (inserted)
				msg = Main.messages.getString("NonASCIIInserted");
			else
				msg = Main.messages.getString("NonASCIIRemoved");

			SendWarning(Globals.Stringformat(msg, cardtype, Globals.getHexString(resp, 20, resplength - 20), slot), terminal);
		}
	}

	/**
	 * downloaded is a bit mask of available data, where 0 means nothing is available.
	 */
	private void Downloaded(byte downloaded) {
		if (downloaded == 0) {
			// The warning says no card data only when cards were requested without the tachograph.
			if ((!term.isDownloadCard1() && !term.isDownloadCard2()) || term.isDownloadTachograph()) {
				SendWarning(Main.messages.getString("NoDataToDownload"));
			} else {
				SendWarning(Main.messages.getString("NoCardDataToDownload"));
				if (term.isManualdownload()) {
					term.setCardNextDownloadDate();
				}
				term.DelayDownload(false);
			}
			term.setTerminalState((byte) 1);
			ClearDownload(term);
			state = State.Break;
		} else {
			// bit 0: tachograph, bit 1: card slot 1, bit 2: card slot 2
			if (term.isDownloadCard1() || term.isDownloadCard2()) {
				// Delays whenever either card bit is missing, even if only one card was requested.
				if (((downloaded & 0x02) != 0x02 || (downloaded & 0x04) != 0x04)) {
					term.DelayDownload(false);
				}
			}
			term.clearDownload();
			// The first set bit picks the next state, in the order tachograph, card 1, card 2. The
			// card checks read the current state, so a leftover DownloadTachographData or
			// DownloadCard1Data state is kept.
			if ((downloaded & 0x01) == 1) {
				term.setDownloadTachograph();
				state = State.DownloadTachographData;
			}
			if ((downloaded & 0x02) == 0x02) {
				term.setDownloadCard1();
				if (state != State.DownloadTachographData)
					state = State.DownloadCard1Data;
			}
			if ((downloaded & 0x04) == 0x04) {
				term.setDownloadCard2();
				if (state != State.DownloadTachographData && state != State.DownloadCard1Data)
					state = State.DownloadCard2Data;
			}
		}
	}

	private void WrongSequence(byte rseq) {
		term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("SequenceError"));
		state = State.Break;
	} 

}
