/*
 * Parses either a driver card file or a vehicle-unit tachograph download through the tachosafe
 * helpers, and exposes the results as flags, strings, lists and dates through getters.
 * ParseDriverCard and ParseTachoDownload fill the shared fields: driverCard or tachoDownload,
 * SignError, Test and the error list. The getters only report what the last parse left behind, so
 * a parse must run first; getOtherData and getOtherDataIndex need ParseTachoDownload because
 * parseTachoDownload stays null until then. For a download, the code classifies signature
 * problems, works out company-lock state against the company card in the reader, and scans the
 * daily activity records for the first and last active days and the gaps between them.
 */
package IxteNix;

import com.svt.tachosafe.api.core.helper.ParseDriverCard;
import com.svt.tachosafe.api.core.helper.ParseTachoDownload;
import com.svt.tachosafe.api.models.legacy.ActivityChangeInfo;
import com.svt.tachosafe.api.models.legacy.TachoDownload;
import com.svt.tachosafe.api.models.legacy.activity.Activity;
import com.svt.tachosafe.api.models.legacy.card.ActivityDailyRecord;
import com.svt.tachosafe.api.models.legacy.overview.VuCompanyLocksRecord;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public class TachoParser {
	private final Logger logger;

	/**
	 * Values collected in the error list. Every add of Signature checks contains first, so it
	 * appears at most once per instance; the others can repeat if the same instance parses more
	 * than once.
	 */
	public enum Error {
		Signature, NoActivityRecord, NoActivityChangeInfo, NoActivityOnTheFirstDate, NoActivityOnTheLastDate, TechnicalDataZeroSignature, EventAndFaultsZeroSignature, SignatureMissing
	}

	/**
	 * Created only in the constructor and never cleared, so errors from successive parses on one
	 * instance accumulate.
	 */
	private ArrayList error;
	private boolean companyCardLockedIn;
	private boolean companyCardLockedOut;
	private boolean otherCompanyCardLockedIn;
	private boolean sameCompanyCompanyCard;
	/**
	 * True only when the download has no company lock records at all, not merely when none is
	 * currently active.
	 */
	private boolean noCompanyCardLockedIn;
	private boolean Test;
	private boolean noEventAndFaults;
	private boolean noTechnicalData;
	private boolean OtherDataInIt;
	private String companyName;
	private String cardNumber;
	private String lockinCompanyName;
	private String lockinCardNumber;
	/**
	 * Milliseconds, converted from the record's lock-in time in seconds; 0 when no lock is active.
	 */
	private long lockinDate;
	private String lastLockInCompanyName;
	private String lastLockInCardNumber;
	private long lastLockInDate;
	private long lastLockOutDate;
	/**
	 * Both activity bounds are in milliseconds; firstActivity is shifted as computed in
	 * ParseTachoDownload, while lastActivity is the raw record time.
	 */
	private long firstActivity;
	private long lastActivity;
	/**
	 * noActivityDay holds formatted dates of single missing days, while noActivityStart and
	 * noActivityEnd hold paired first and last dates of longer gaps; these lists are final and
	 * never cleared.
	 */
	private final ArrayList noActivityDay;
	private final ArrayList noActivityStart;
	private final ArrayList noActivityEnd;
	/**
	 * Replaced by the parser's list on each parse; the entries this class recognizes are removed
	 * from it, so only unclassified signature errors remain.
	 */
	private ArrayList SignError;
	private ArrayList ActivitySignError;
	private final SmartCardReaderNode screader;
	private ParseDriverCard parseDriverCard;
	private com.svt.tachosafe.api.models.legacy.card.DriverCard driverCard;
	private ParseTachoDownload parseTachoDownload;
	private TachoDownload tachoDownload;
	/**
	 * Days missing between the first and last active records, as counted by the gap scan in
	 * ParseTachoDownload.
	 */
	private long missingDays;

	public TachoParser(Logger logger, SmartCardReaderNode screader) {
		this.logger = logger;
		this.error = new ArrayList();
		this.companyCardLockedIn = false;
		this.otherCompanyCardLockedIn = false;
		this.sameCompanyCompanyCard = false;
		this.noCompanyCardLockedIn = false;
		this.companyCardLockedOut = false;
		this.Test = false;
		this.noEventAndFaults = false;
		this.noTechnicalData = false;
		this.OtherDataInIt = false;
		this.noActivityDay = new ArrayList();
		this.noActivityStart = new ArrayList();
		this.noActivityEnd = new ArrayList();
		this.SignError = new ArrayList();
		this.ActivitySignError = new ArrayList();
		this.screader = screader;

	}

	public TachoDownload getTachoDownload() {
		return tachoDownload;
	}

	public ArrayList getError() {
		return error;
	}

	public boolean isCompanyCardLockedIn() {
		return companyCardLockedIn;
	}

	public boolean isCompanyCardLockedOut() {
		return companyCardLockedOut;
	}

	public boolean isOtherCompanyCardLockedIn() {
		return otherCompanyCardLockedIn;
	}

	public boolean isSameCompanyCompanyCard() {
		return sameCompanyCompanyCard;
	}

	public boolean isNoCompanyCardLockedIn() {
		return noCompanyCardLockedIn;
	}

	public boolean isTest() {
		return Test;
	}

	public boolean isOtherDataInIt() {
		return OtherDataInIt;
	}

	/**
	 * Calls straight into parseTachoDownload, so it fails if ParseTachoDownload has not run on
	 * this instance.
	 */
	public ArrayList<int[]> getOtherDataIndex() {
		return parseTachoDownload.getOtherDataIndex();
	}

	/**
	 * On any exception from the parser, the error is logged and null is returned instead of a
	 * list.
	 */
	public ArrayList<byte[]> getOtherData() {
		try {
			return parseTachoDownload.getOtherData();
		} catch (Exception ex) {
			logger.error(null, ex);
			return null;
		}
	}

	public boolean isNoEventAndFaults() {
		return noEventAndFaults;
	}

	public boolean isNoTechnicalData() {
		return noTechnicalData;
	}

	/**
	 * True when the gap scan recorded at least one missing day; this is separate from
	 * Error.NoActivityRecord, which flags a download with no records at all.
	 */
	public boolean isNoActivityRecord() {
		return (this.noActivityDay.size() > 0 || this.noActivityStart.size() > 0 || this.noActivityEnd.size() > 0);
	}

	public long getLockinDate() {
		return lockinDate;
	}

	public String getLastLockInCompanyName() {
		return lastLockInCompanyName;
	}

	public String getLastLockInCardNumber() {
		return lastLockInCardNumber;
	}

	public long getLastLockInDate() {
		return lastLockInDate;
	}

	public String getCompanyName() {
		return companyName;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public String getLockinCompanyName() {
		return lockinCompanyName;
	}

	public String getLockinCardNumber() {
		return lockinCardNumber;
	}

	public long getLastLockOutDate() {
		return lastLockOutDate;
	}

	public long getFirstActivity() {
		return firstActivity;
	}

	public long getLastActivity() {
		return lastActivity;
	}

	public ArrayList getNoActivityDay() {
		return noActivityDay;
	}

	public ArrayList getNoActivityStart() {
		return noActivityStart;
	}

	public ArrayList getNoActivityEnd() {
		return noActivityEnd;
	}

	public ArrayList getSignError() {
		return SignError;
	}

	public ArrayList getActivitySignError() {
		return ActivitySignError;
	}

	/**
	 * The driver-card getters return "" or -1 when no card has been parsed, but they do not guard
	 * the intermediate objects the way getVIN and getVRN do.
	 */
	public String getDriverCardCardNumber() {
		if (driverCard == null)
			return "";
		return driverCard.getIdentification().getCardIdentification().getCardNumber().getCardNumber();
	}

	public long getCardExpiryDate() {
		if (driverCard == null)
			return -1;
		return driverCard.getIdentification().getCardIdentification().getCardExpiryDate();
	}

	public String getLastName() {
		if (driverCard == null)
			return "";
		return driverCard.getIdentification().getDriverCardHolderIdentification().getCardHolderName().getHolderSurname()
				.getName();
	}

	public String getFirstName() {
		if (driverCard == null)
			return "";
		return driverCard.getIdentification().getDriverCardHolderIdentification().getCardHolderName()
				.getHolderFirstNames().getName();
	}

	public String getCardHolderPreferredLanguage() {
		if (driverCard == null)
			return "";
		return driverCard.getIdentification().getDriverCardHolderIdentification().getCardHolderPreferredLanguage();
	}

	public String getVIN() {
		if (tachoDownload == null || tachoDownload.getOverview() == null
				|| tachoDownload.getOverview().getVehicleIdentificationNumber() == null)
			return "";
		return tachoDownload.getOverview().getVehicleIdentificationNumber();
	}

	public String getVRN() {
		if (tachoDownload == null || tachoDownload.getOverview() == null
				|| tachoDownload.getOverview().getVehicleRegistrationIdentification() == null
				|| tachoDownload.getOverview().getVehicleRegistrationIdentification().getVehicleRegistrationNumber() == null
				|| tachoDownload.getOverview().getVehicleRegistrationIdentification().getVehicleRegistrationNumber()
						.getVehicleRegNumber() == null)
			return "";
		return tachoDownload.getOverview().getVehicleRegistrationIdentification().getVehicleRegistrationNumber()
				.getVehicleRegNumber();
	}

	/**
	 * Prefers the vehicle's registration nation over the card's issuing state; 0 when neither is
	 * known.
	 */
	public short getCountry() {
		if (tachoDownload != null && tachoDownload.getOverview() != null
				&& tachoDownload.getOverview().getVehicleRegistrationIdentification() != null) {
			return tachoDownload.getOverview().getVehicleRegistrationIdentification()
					.get_vehicleRegistrationNation();
		} else if (driverCard != null) {
			return driverCard.getIdentification().getCardIdentification().get_cardIssuingMemberState();
		} else {
			return 0;
		}
	}

	public long getDownloadDays() {
		if (tachoDownload == null || tachoDownload.getActivities() == null)
			return 0;
		// Record count plus the gaps found; for example, 28 daily records with 2 missing days
		// gives 30.
		return (tachoDownload.getActivities().size() + missingDays);
	}

	public long getDownloadTimes() {
		if (tachoDownload == null || tachoDownload.getOverview() == null)
			return 0;
		// The overview's current date-time is in seconds and is scaled to milliseconds.
		return (tachoDownload.getOverview().getCurrentDateTime() * 1000L);
	}

	public void ParseDriverCard(String filename) {
		try {
			parseDriverCard = new ParseDriverCard();
			driverCard = parseDriverCard.parseFile(filename);
			Test = parseDriverCard.isTestDriverCard();
			SignError = parseDriverCard.getSignError();
			// A missing signature is moved out of SignError and into the error list as its own
			// value, so SignError keeps only the remaining problems.
			if (SignError.contains(ParseDriverCard.SignatureErrors.SignatureMissing)) {
				SignError.remove(ParseDriverCard.SignatureErrors.SignatureMissing);
				error.add(Error.SignatureMissing);
			}
			if (!driverCard.isSigned() && !error.contains(Error.Signature))
				error.add(Error.Signature);
		} catch (Exception ex) {
			if (!error.contains(Error.Signature))
				error.add(Error.Signature);
			logger.error(null, ex);
		}
	}

	// Retourne la derniere date d'activité de la carte (0 en cas d'erreur)
	public long GetLastActivityDate(String filename) {
		try {
			parseDriverCard = new ParseDriverCard();
			driverCard = parseDriverCard.parseFile(filename);
			// Takes the last daily record and its last activity change; the change time is in
			// minutes, so ×60 turns it into seconds added to the record date. For example, a last
			// change at minute 1050 gives the record date plus 63000 seconds. An empty list
			// throws, and the catch then returns 0.
			ActivityDailyRecord lastactivity = driverCard.getCardDriverActivity().getActivityDailyRecords()
					.get(driverCard.getCardDriverActivity().getActivityDailyRecords().size() - 1);
			return lastactivity.getActivityRecordDate()
					+ (lastactivity.getActivityChangeInfos().get(lastactivity.getActivityChangeInfos().size() - 1)
							.getTimeOfChange() * 60);

		} catch (Exception ex) {
			if (!error.contains(Error.Signature))
				error.add(Error.Signature);
			logger.error(null, ex);
			return 0;
		}

	}

	public void ParseTachoDownload(String filename) {
		logger.info("Filename : " + filename);
		try {
			parseTachoDownload = new ParseTachoDownload();
			tachoDownload = parseTachoDownload.parseFile(filename);
			SignError = parseTachoDownload.getSignError();
			Test = parseTachoDownload.isTestTachograph();
			OtherDataInIt = parseTachoDownload.hasOtherData();
			// Known entries are removed one by one: the two zero-signature cases become Error
			// values, and missing events or technical data only set flags. If nothing else is
			// left, the download is marked as signed.
			if (SignError.size() > 0) {
				if (SignError.contains(ParseTachoDownload.Errors.TechnicalDataZeroSignature)) {
					SignError.remove(ParseTachoDownload.Errors.TechnicalDataZeroSignature);
					error.add(Error.TechnicalDataZeroSignature);
				}
				if (SignError.contains(ParseTachoDownload.Errors.EventAndFaultsZeroSignature)) {
					SignError.remove(ParseTachoDownload.Errors.EventAndFaultsZeroSignature);
					error.add(Error.EventAndFaultsZeroSignature);
				}
				if (SignError.contains(ParseTachoDownload.Errors.MissingEventsAndFaultsData)) {
					SignError.remove(ParseTachoDownload.Errors.MissingEventsAndFaultsData);
					noEventAndFaults = true;
				}
				if (SignError.contains(ParseTachoDownload.Errors.MissingTechnicalData)) {
					SignError.remove(ParseTachoDownload.Errors.MissingTechnicalData);
					noTechnicalData = true;
				}
				if (SignError.size() == 0) {
					tachoDownload.setSigned(true);
				}
			}

			// Remaining signature errors and the dates of activity signature errors are only
			// logged; Signature is added to the error list only when the download is still
			// unsigned.
			if (!tachoDownload.isSigned() || !SignError.isEmpty()) {
				ActivitySignError = parseTachoDownload.getActivitySignError();
				for (Object e : SignError) {
					logger.error("Signature error : " + ((ParseTachoDownload.Errors) e).name());
				}
				if (!ActivitySignError.isEmpty()) {
					logger.error("Activity signature error(s) : " + ActivitySignError.stream()
							.map(date -> Globals.getFormatedDate((Long) date, false, false, true))
							.collect(Collectors.joining(", ")));
				}
				if (!tachoDownload.isSigned() && !error.contains(Error.Signature)) {
					error.add(Error.Signature);
				}
			}
			// The company and card from the download's activity data are used unless the reader
			// holds a company card, whose values then take over for the lock comparison below.
			companyName = tachoDownload.getOverview().getVuDownloadActivityData().getCompanyOrWorkshopName().getName();
			cardNumber = tachoDownload.getOverview().getVuDownloadActivityData().getFullCardNumber().getCardNumber()
					.toString();
			logger.info("Previous authentication company Name : " + companyName + " card number : " + cardNumber);
			if (screader != null && screader.getCompanycard() != null) {
				companyName = screader.getCompanycard().getCompanyName();
				cardNumber = screader.getCompanycard().getCardNumber();
				logger.info("Authentication company Name : " + companyName + " card number : " + cardNumber);
			}

			// Recherche des locks
			ArrayList<VuCompanyLocksRecord> companylocksarray = tachoDownload.getOverview().getVuCompanyLocksData()
					.getVuCompanyLocksRecords();
			VuCompanyLocksRecord companylockedin = null;
			// The first lock whose lock-out time in seconds lies after the current time counts as
			// the active lock, and the loop stops there; every earlier record is logged.
			for (VuCompanyLocksRecord companylock : companylocksarray) {
				logger.info("Company lock ID: " + companylock.getId() + " name : "
						+ companylock.getComapnyName().getName() + " card number : "
						+ companylock.getCompanyCardNumber().getCardNumber().toString() + " lockinDate: "
						+ Globals.getFormatedDayHour(((long) companylock.getLockInTime()) * 1000, false)
						+ " lockoutDate: "
						+ Globals.getFormatedDayHour(((long) companylock.getLockOutTime()) * 1000, false));
				if (companylock.getLockOutTime() > (System.currentTimeMillis() / 1000)) {
					companylockedin = companylock;
					break;
				}
			}
			if (companylocksarray.isEmpty()) {
				noCompanyCardLockedIn = true;
				lastLockInCompanyName = "";
				lastLockInCardNumber = "";
				lastLockInDate = 0;
				lastLockOutDate = 0;
			} else {
				noCompanyCardLockedIn = false;
				// The last record in the array supplies the last-lock fields, whether or not it is
				// the active lock.
				VuCompanyLocksRecord lastcompanylock = companylocksarray.get(companylocksarray.size() - 1);
				lastLockInCompanyName = lastcompanylock.getComapnyName().getName();
				lastLockInCardNumber = lastcompanylock.getCompanyCardNumber().getCardNumber().toString();
				lastLockInDate = ((long) lastcompanylock.getLockInTime()) * 1000;
				lastLockOutDate = ((long) lastcompanylock.getLockOutTime()) * 1000;
			}
			if (companylockedin == null) {
				// With no active lock, the card counts as locked out only when lock records exist
				// and the last one carries the same company name.
				if (!noCompanyCardLockedIn && lastLockInCompanyName.equals(companyName)) {
					logger.info("Company Card Locked Out : " + Globals.getFormatedDayHour(lastLockOutDate, false));
					companyCardLockedOut = true;
				} else {
					companyCardLockedOut = false;
				}
				this.lockinCompanyName = "";
				this.lockinCardNumber = "";
				this.lockinDate = 0;
				companyCardLockedIn = false;
				otherCompanyCardLockedIn = false;
				sameCompanyCompanyCard = false;
			} else {
				this.lockinCompanyName = companylockedin.getComapnyName().getName();
				this.lockinCardNumber = companylockedin.getCompanyCardNumber().getCardNumber().toString();
				this.lockinDate = ((long) companylockedin.getLockInTime()) * 1000;
				logger.info("Lockedin company Name : " + lockinCompanyName + " card number : " + lockinCardNumber
						+ " LockinDate: " + Globals.getFormatedDayHour(lockinDate, false));
				// Only the first 13 characters of the two card numbers are compared; a card number
				// shorter than that makes substring throw, which ends in the catch below.
				if (this.lockinCardNumber.substring(0, 13).equals(this.cardNumber.substring(0, 13))) {
					companyCardLockedIn = true;
					otherCompanyCardLockedIn = false;
					sameCompanyCompanyCard = false;
				} else {
					companyCardLockedIn = false;
					otherCompanyCardLockedIn = true;
					// A different card with the same company name is reported as another card of
					// the same company.
					if (this.lockinCompanyName.equals(this.companyName)) {
						sameCompanyCompanyCard = true;
					} else {
						sameCompanyCompanyCard = false;
					}
				}
				companyCardLockedOut = false;
			}

			ArrayList<Activity> activityarray = tachoDownload.getActivities();
			int activitiesSize = activityarray.size();
			logger.info("Activity Record Count : " + activitiesSize);

			if (activitiesSize == 0) {
				error.add(Error.NoActivityRecord);
			} else {
				// Skips leading days whose change infos are null or empty, stopping at the last
				// index at most, so get(i) stays in range.
				int i = 0;
				// recherche de la premiere activité
				while ((activityarray.get(i).getVuActivityDailyData().getActivityChangeInfos() == null
						|| activityarray.get(i).getVuActivityDailyData().getActivityChangeInfos().isEmpty())
						&& i < activitiesSize - 1) {
					i++;
				}
				// Reaching the last record without finding any change info means no day in the
				// download has activity.
				if (i == activitiesSize - 1 && (activityarray.get(i).getVuActivityDailyData().getActivityChangeInfos() == null
						|| activityarray.get(i).getVuActivityDailyData().getActivityChangeInfos().isEmpty())) {
					error.add(Error.NoActivityChangeInfo);
				} else {
					if (i > 0) {
						error.add(Error.NoActivityOnTheFirstDate);
					}
					// Built from the record time in seconds, plus 1, plus the first change in
					// minutes ×60, then scaled to milliseconds and reduced by ONEDAYmS. For
					// example, with the first change at minute 0 the value is (timeReal + 1) ×
					// 1000 − ONEDAYmS.
					firstActivity = (activityarray.get(i).getTimeReal() + 1 + activityarray.get(i)
							.getVuActivityDailyData().getActivityChangeInfos().get(0).getTimeOfChange() * 60) * 1000L
							- Globals.ONEDAYmS;

					// recherche de la derniere activité
					int firstActivityIndex = i;
					i = activitiesSize - 1;
					// Scans backward for the last day with change infos; it stops no lower than
					// firstActivityIndex, because that record has infos.
					while ((activityarray.get(i).getVuActivityDailyData().getActivityChangeInfos() == null
							|| activityarray.get(i).getVuActivityDailyData().getActivityChangeInfos().isEmpty())
							&& i > 0) {
						i--;
					}
					if (i != activitiesSize - 1) {
						error.add(Error.NoActivityOnTheLastDate);
					}
					int lastActivityIndex = i;
					// Unlike firstActivity, the last activity is the record time alone, without
					// any change offset.
					lastActivity = ((long) activityarray.get(lastActivityIndex).getTimeReal()) * 1000;

					logger.info("First activity : " + Globals.getFormatedDate(firstActivity, false, true, true)
							+ " last activity : " + Globals.getFormatedDate(lastActivity, false, true, true));

					long previoustimestamp = activityarray.get(firstActivityIndex).getTimeReal();
					long currenttimestamp;
					missingDays = 0;

					// Record times are in seconds. A gap over 172800 seconds (48 hours) is stored
					// as a date range, and ONEDAY is compared against the same seconds. If ONEDAY
					// is 86400, records 259200 seconds apart add 259200/86400 − 1 = 2 missing
					// days.
					for (i = (firstActivityIndex + 1); i <= lastActivityIndex; i++) {
						currenttimestamp = activityarray.get(i).getTimeReal();
						if ((currenttimestamp - previoustimestamp) > 172800) {
							noActivityStart
									.add(Globals.getFormatedDate((previoustimestamp + Globals.ONEDAY) * 1000, false, false, true));
							noActivityEnd
									.add(Globals.getFormatedDate((currenttimestamp - Globals.ONEDAY) * 1000, false, false, true));
							missingDays += (((currenttimestamp - previoustimestamp) / Globals.ONEDAY) - 1);
							logger.info("No activity record between "
									+ Globals.getFormatedDate((previoustimestamp + Globals.ONEDAY) * 1000, false, false, true)
									+ " and : "
									+ Globals.getFormatedDate((currenttimestamp - Globals.ONEDAY) * 1000, false, false, true));
						} else if ((currenttimestamp - previoustimestamp) > Globals.ONEDAY) {
							noActivityDay.add(Globals.getFormatedDate((previoustimestamp + Globals.ONEDAY) * 1000, false, false, true));
							missingDays += 1;
							logger.info("No activity recor on day "
									+ Globals.getFormatedDate((previoustimestamp + Globals.ONEDAY) * 1000, false, false, true));
						}

						// Each gap is measured against the previous record scanned, not against
						// firstActivityIndex.
						previoustimestamp = currenttimestamp;
					}
				}
			}
		}catch (Exception ex){
				// Any exception, including a null overview or lock data, is recorded as a
				// Signature error; fields set before the failure keep their values.
				logger.error(null, ex);
			if(!error.contains(Error.Signature)){
				error.add(Error.Signature);
			}
		}
	}
}
