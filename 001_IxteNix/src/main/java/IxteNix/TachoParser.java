/*
 * Parses a vehicle-unit download file or a driver card file through the ParseTachoDownload and
 * ParseDriverCard helpers, and turns the result into flags, strings and lists that callers read
 * through getters afterwards. ParseTachoDownload works in stages. It filters the parser's
 * signature errors, then decides the company-lock state by comparing the unit's lock records with
 * the authenticating company. Last, it scans the daily activity records for the first and last
 * days with activity changes and for gaps between them. ParseDriverCard and GetLastActivityDate
 * fill driverCard, which the card getters read. Results live in instance fields that are never
 * reset, so a second parse on the same instance keeps earlier error and gap entries.
 */
package IxteNix;

import com.svt.tachosafe.api.core.helper.ParseDriverCard;
import com.svt.tachosafe.api.core.helper.ParseTachoDownload;
import com.svt.tachosafe.api.models.legacy.TachoDownload;
import com.svt.tachosafe.api.models.legacy.activity.Activity;
import com.svt.tachosafe.api.models.legacy.card.ActivityDailyRecord;
import com.svt.tachosafe.api.models.legacy.overview.VuCompanyLocksRecord;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public class TachoParser {
    
    
    /**
     * Problems reported through getError; Signature is added at most once through contains checks,
     * while the other values are appended without such a check.
     */
    public static enum Error
    {Signature,NoActivityRecord,NoActivityChangeInfo,NoActivityOnTheFirstDate,NoActivityOnTheLastDate,TechnicalDataZeroSignature}
    
    private final Logger logger;
    
    /**
     * Raw list of Error values collected across every parse call on this instance; nothing in this
     * class removes entries from it.
     */
    private ArrayList error;
    
    private boolean companyCardLockedIn;
    private boolean companyCardLockedOut;
    private boolean otherCompanyCardLockedIn;
    private boolean sameCompanyCompanyCard;
    private boolean noCompanyCardLockedIn;
    /**
     * Set by whichever parse ran last: the driver card's test flag or the download's
     * test-tachograph flag.
     */
    private boolean Test;
    /**
     * noEventAndFaults and noTechnicalData record that the matching missing-data errors were
     * stripped from SignError; OtherDataInIt mirrors the parser's hasOtherData result.
     */
    private boolean noEventAndFaults,noTechnicalData,OtherDataInIt;
    
    /**
     * Authenticating company: starts as the name and card number stored in the download's activity
     * data and is replaced by the screader company card when one is present.
     */
    private String companyName;
    private String cardNumber;
    private String lockinCompanyName;
    private String lockinCardNumber;
    /**
     * Lock-in time of the currently active lock in milliseconds, or 0 when no lock is active; the
     * lastLock fields below describe the final record of the lock list instead.
     */
    private long lockinDate;
    private String lastLockInCompanyName;
    private String lastLockInCardNumber;
    private long lastLockInDate;
    private long lastLockOutDate;
    
    
    /**
     * First and last activity instants in milliseconds; only set when the download has at least
     * one record with activity change info.
     */
    private long firstActivity;
    private long lastActivity;
    /**
     * Formatted date strings of single missing days, and of the first and last day of longer gaps;
     * noActivityStart and noActivityEnd are always appended in pairs.
     */
    private final ArrayList noActivityDay;
    private final ArrayList noActivityStart;
    private final ArrayList noActivityEnd;
    
    /**
     * Replaced by the parser's lists in ParseTachoDownload; SignError then has the tolerated
     * missing-data and zero-signature entries removed.
     */
    private ArrayList SignError;
    private ArrayList ActivitySignError;
    
    /**
     * May be null; when it holds a company card, that card overrides the company name and number
     * read from the file.
     */
    private final SmartCardReaderNode screader;
    
    private ParseDriverCard parseDriverCard;
    private com.svt.tachosafe.api.models.legacy.card.DriverCard driverCard;
    
    private ParseTachoDownload parseTachoDownload;
    private TachoDownload tachoDownload;
    
    /**
     * Days without a record between the first and last active days, added to the record count in
     * getDownloadDays; keeps its previous value when ParseTachoDownload returns early or fails
     * before the gap scan.
     */
    private long missingDays;
    
    /**
     * Every flag starts false and every list empty; driverCard and tachoDownload stay null until a
     * parse method runs, so the getters below fall back to empty values.
     */
    public TachoParser(Logger logger, SmartCardReaderNode screader)
    {
        
        this.logger=logger;
        error=new ArrayList();
        companyCardLockedIn=false;
        otherCompanyCardLockedIn=false;
        sameCompanyCompanyCard=false;
        noCompanyCardLockedIn=false;
        companyCardLockedOut=false;
        Test=false;
        noEventAndFaults=false;
        noTechnicalData=false;
        OtherDataInIt =false;
        noActivityDay=new ArrayList();
        noActivityStart=new ArrayList();
        noActivityEnd=new ArrayList();
        SignError=new ArrayList();
        ActivitySignError=new ArrayList();
        this.screader=screader;
    }
    
    public TachoDownload getTachoDownload() {
        return tachoDownload;
    }

    public ArrayList getError()
    {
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
     * Reads straight from parseTachoDownload, which only ParseTachoDownload assigns, so that call
     * must have run first.
     */
    public ArrayList<int[]> getOtherDataIndex()
    {
        return parseTachoDownload.getOtherDataIndex();
    }
    
    /**
     * Returns null after logging when the parser throws, so callers must handle a null list.
     */
    public ArrayList<byte[]> getOtherData() 
    {
        try{
            return parseTachoDownload.getOtherData();
        } catch (Exception ex) {
            logger.error(null,ex);
            return null;
        }
    }
    
    public boolean isNoEventAndFaults()
    {
        return noEventAndFaults;
    }
    
    public boolean isNoTechnicalData()
    {
        return noTechnicalData;
    }
    

    /**
     * True when the gap scan found any missing day or range; this is separate from
     * Error.NoActivityRecord, which marks a download with no records at all.
     */
    public boolean isNoActivityRecord() {
        return noActivityDay.size()>0 || noActivityStart.size()>0 || noActivityEnd.size()>0;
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
     * Card getters return an empty string or -1 before a card has been parsed; after a parse they
     * walk the identification chain without further null checks.
     */
    public String getDriverCardCardNumber()
    {
        if(driverCard == null) return "";
        return driverCard.getIdentification().getCardIdentification().getCardNumber().getCardNumber();
    }

    public long getCardExpiryDate() 
    {
        if(driverCard == null) return -1;
        return driverCard.getIdentification().getCardIdentification().getCardExpiryDate();
    }
    
    public String getLastName()
    {
        if(driverCard == null) return "";
        return driverCard.getIdentification().getDriverCardHolderIdentification().getCardHolderName().getHolderSurname().getName();
    }
    
    public String getFirstName()
    {
        if(driverCard == null) return "";
        return driverCard.getIdentification().getDriverCardHolderIdentification().getCardHolderName().getHolderFirstNames().getName();
    }

    public String getCardHolderPreferredLanguage() 
    {
        if(driverCard == null) return "";
        return driverCard.getIdentification().getDriverCardHolderIdentification().getCardHolderPreferredLanguage();
    }

    /**
     * Each link of the overview chain is checked, so a partial download yields an empty string
     * instead of an exception.
     */
    public String getVIN()
    {
        if(tachoDownload == null||tachoDownload.getOverview()==null||tachoDownload.getOverview().getVehicleIdentificationNumber()==null) return "";
        return tachoDownload.getOverview().getVehicleIdentificationNumber();
    }

    public String getVRN() 
    {
        if(tachoDownload == null||tachoDownload.getOverview()==null||tachoDownload.getOverview().getVehicleRegistrationIdentification()==null||tachoDownload.getOverview().getVehicleRegistrationIdentification().getVehicleRegistrationNumber()==null||tachoDownload.getOverview().getVehicleRegistrationIdentification().getVehicleRegistrationNumber().getVehicleRegNumber()==null) return "";
        return tachoDownload.getOverview().getVehicleRegistrationIdentification().getVehicleRegistrationNumber().getVehicleRegNumber();
    }

    /**
     * When both parse methods have run on one instance, the download's registration nation wins
     * over the card's issuing member state.
     */
    public short getCountry()
    {
        if(tachoDownload != null && tachoDownload.getOverview() != null && tachoDownload.getOverview().getVehicleRegistrationIdentification() != null) return tachoDownload.getOverview().getVehicleRegistrationIdentification().get_vehicleRegistrationNation();
        else if(driverCard != null) return driverCard.getIdentification().getCardIdentification().get_cardIssuingMemberState();
        return 0;
    }

    /**
     * Counts stored daily records plus the gap days found by the scan; for example, 10 records
     * with one single-day gap give 11.
     */
    public long getDownloadDays() 
    {
        if(tachoDownload == null||tachoDownload.getActivities()==null) return 0;
        return tachoDownload.getActivities().size()+missingDays;
    }

    /**
     * The overview's current time is in seconds and is scaled to milliseconds like the other dates
     * exposed here.
     */
    public long getDownloadTimes()
    {
        if(tachoDownload == null||tachoDownload.getOverview()==null) return 0;
        return tachoDownload.getOverview().getCurrentDateTime()*1000L;
    }
    
    /**
     * Error.Signature is recorded both for an unsigned card and for any parse failure; Test is
     * only overwritten when parsing succeeds.
     */
    public void ParseDriverCard(String filename)
    {
        try{
            parseDriverCard = new ParseDriverCard();
            driverCard = parseDriverCard.parseFile(filename);
            Test=parseDriverCard.isTestDriverCard();
            if(!driverCard.isSigned()&&!error.contains(Error.Signature))error.add(Error.Signature);
        }catch(Exception ex)
        {
            if(!error.contains(Error.Signature))error.add(Error.Signature);
            logger.error(null,ex);
        }

    }
    
    /**
     * Reparses the file, replacing driverCard, and returns the last daily record's date plus its
     * last change's minute offset converted to seconds, so the result is in seconds, not
     * milliseconds. Example: date D with a last change at minute 600 gives D+36000. An empty
     * record or change list makes get(size-1) throw, which yields 0 and Error.Signature.
     */
    public long GetLastActivityDate(String filename)
    {
        try
        {
            parseDriverCard = new ParseDriverCard();
            driverCard = parseDriverCard.parseFile(filename);
            ActivityDailyRecord lastactivity=driverCard.getCardDriverActivity().getActivityDailyRecords().get(driverCard.getCardDriverActivity().getActivityDailyRecords().size()-1);
            return lastactivity.getActivityRecordDate()+lastactivity.getActivityChangeInfos().get(lastactivity.getActivityChangeInfos().size()-1).getTimeOfChange()*60;
        } catch(Exception ex)
        {
            if(!error.contains(Error.Signature))error.add(Error.Signature);
            logger.error(null,ex);
            return 0;
        }
    }
    
    /**
     * Stages run in order: signature filtering, company-lock state, then activity range and gaps,
     * each reading fields the previous one set; any exception stops the remaining stages and
     * records Error.Signature.
     */
    public void ParseTachoDownload(String filename) 
    {
        logger.info("Filename : "+filename);
        try {
                        
            parseTachoDownload = new ParseTachoDownload();
            tachoDownload = parseTachoDownload.parseFile(filename);
            SignError=parseTachoDownload.getSignError();
            Test=parseTachoDownload.isTestTachograph();
            OtherDataInIt=parseTachoDownload.hasOtherData();
            
            // A lone zero-signature error on technical data is accepted: it is dropped, the
            // download is marked signed and the softer TechnicalDataZeroSignature is reported
            // instead.
            if(SignError.size()==1&&((ParseTachoDownload.Errors)SignError.get(0))==ParseTachoDownload.Errors.TechnicalDataZeroSignature)
            {
                SignError.remove(0);
                tachoDownload.setSigned(true);
                error.add(Error.TechnicalDataZeroSignature);

            }
            else if(SignError.size()>0)
            {
                // Missing events-and-faults or technical data are also tolerated: each is removed
                // with its flag set, and the download counts as signed once nothing else remains.
                // Example: [MissingTechnicalData, X] keeps X and stays unsigned.
                if(SignError.contains(ParseTachoDownload.Errors.MissingEventsAndFaultsData))
                {
                    SignError.remove(ParseTachoDownload.Errors.MissingEventsAndFaultsData);
                    noEventAndFaults=true;
                    if(SignError.size()==0)tachoDownload.setSigned(true);
                }
                if(SignError.contains(ParseTachoDownload.Errors.MissingTechnicalData))
                {
                    SignError.remove(ParseTachoDownload.Errors.MissingTechnicalData);
                    noTechnicalData=true;
                    if(SignError.size()==0)tachoDownload.setSigned(true);
                }
            }
            // Only the errors still left reach the log, and Error.Signature is added only while
            // the download remains unsigned.
            if(!tachoDownload.isSigned()||!SignError.isEmpty())
            {
                ActivitySignError=parseTachoDownload.getActivitySignError();
                for( Iterator it = SignError.iterator(); it.hasNext(); )
                {
                    ParseTachoDownload.Errors e=(ParseTachoDownload.Errors)it.next();
                    logger.error("Signature error : "+e.name());
                }
                // Activity signature entries are timestamps; each is cast to Long and formatted so
                // all of them fit on one log line.
                if(!ActivitySignError.isEmpty())logger.error("Activity signature error(s) : "+ActivitySignError.stream().map((Object date) -> Globals.getFormatedDate((Long)date, false, false, true)).collect(Collectors.joining(", ")));
                if(!tachoDownload.isSigned()&&!error.contains(Error.Signature))error.add(Error.Signature);
            }

            // This chain has no null checks, so a download lacking activity data or company name
            // ends in the catch with Error.Signature.
            companyName=tachoDownload.getOverview().getVuDownloadActivityData().getCompanyOrWorkshopName().getName();
            cardNumber=tachoDownload.getOverview().getVuDownloadActivityData().getFullCardNumber().getCardNumber().toString();
            
            logger.info("Previous authentication company Name : "+companyName+" card number : "+cardNumber);
            
            if(screader!=null&&screader.getCompanycard()!=null)
            {
                companyName=screader.getCompanycard().getCompanyName();
                cardNumber=screader.getCompanycard().getCardNumber();
                logger.info("Authentication company Name : "+companyName+" card number : "+cardNumber);                
            }
            
            // The active lock is the first record whose lock-out time, in seconds, is still later
            // than now; the loop stops at that record.
            ArrayList<VuCompanyLocksRecord> companylocksarray=tachoDownload.getOverview().getVuCompanyLocksData().getVuCompanyLocksRecords();
            VuCompanyLocksRecord companylockedin=null;
            for(VuCompanyLocksRecord companylock : companylocksarray)
            {
                        logger.info("Company lock ID: "+companylock.getId()+" name : "+companylock.getComapnyName().getName()+" card number : "+companylock.getCompanyCardNumber().getCardNumber().toString()+" lockinDate: "+Globals.getFormatedDayHour(companylock.getLockInTime()*1000L,false)+" lockoutDate: "+Globals.getFormatedDayHour(companylock.getLockOutTime()*1000L,false));
                        if(companylock.getLockOutTime()>System.currentTimeMillis()/1000L)
                        {
                            companylockedin=companylock;
                            break;
                        }
            }
            // The last record of the list, active or not, supplies the lastLock fields, converted
            // to milliseconds; an empty list clears them and sets noCompanyCardLockedIn.
            if (companylocksarray.isEmpty())
            {
                noCompanyCardLockedIn=true;
                lastLockInCompanyName="";
                lastLockInCardNumber="";
                lastLockInDate=0;
                lastLockOutDate=0;
            }
            else
            {
                noCompanyCardLockedIn=false;
                VuCompanyLocksRecord lastcompanylock=companylocksarray.get(companylocksarray.size()-1);
                lastLockInCompanyName=lastcompanylock.getComapnyName().getName();
                lastLockInCardNumber=lastcompanylock.getCompanyCardNumber().getCardNumber().toString();
                lastLockInDate=lastcompanylock.getLockInTime()*1000L;
                lastLockOutDate=lastcompanylock.getLockOutTime()*1000L;
            }
            // With no active lock, every lock-in field and the locked-in, other-company and
            // same-company flags are cleared.
            if(companylockedin==null)
            {
                // Locked out when the last recorded lock belonged to this company
                if(!noCompanyCardLockedIn&&lastLockInCompanyName.equals(companyName))
                {
                    logger.info("Company Card Locked Out : "+Globals.getFormatedDayHour(lastLockOutDate,false));
                    companyCardLockedOut=true;
                }
                else
                {
                    companyCardLockedOut=false;
                }
                lockinCompanyName="";
                lockinCardNumber="";
                lockinDate=0;
                companyCardLockedIn=false;
                otherCompanyCardLockedIn=false;
                sameCompanyCompanyCard=false;
            }
            else
            {
                lockinCompanyName=companylockedin.getComapnyName().getName();
                lockinCardNumber=companylockedin.getCompanyCardNumber().getCardNumber().toString();
                lockinDate=companylockedin.getLockInTime()*1000L;
                logger.info("Lockedin company Name : "+lockinCompanyName+" card number : "+lockinCardNumber+" LockinDate: "+Globals.getFormatedDayHour(lockinDate,false));
                
                                
                // The active lock belongs to the authenticating company when the first 13
                // characters of both card numbers match; otherwise another card holds it, and
                // sameCompanyCompanyCard tells whether that card's company name equals ours.
                if(lockinCardNumber.substring(0,13).equals(cardNumber.substring(0,13)))
                {
                    companyCardLockedIn=true;
                    otherCompanyCardLockedIn=false;
                    sameCompanyCompanyCard=false;
                }
                else
                {
                    companyCardLockedIn=false;
                    otherCompanyCardLockedIn=true;
                    if(lockinCompanyName.equals(companyName))
                    {
                        sameCompanyCompanyCard=true;
                    }
                    else
                    {
                        sameCompanyCompanyCard=false;
                    }
                }
                // An active lock always clears the locked-out flag.
                companyCardLockedOut=false;
            }

            ArrayList<Activity> activityarray = tachoDownload.getActivities();
            final int activitiesSize = activityarray.size();
            logger.info("Activity Record Count : " + activitiesSize);
            // No daily records ends the analysis with NoActivityRecord; firstActivity,
            // lastActivity and the gap lists keep their previous values.
            if(activitiesSize==0)
            {
                error.add(Error.NoActivityRecord);
                return;
            }
            //get index first change info record
            int i=0;
            // The loop stops one short of the end; the test below checks the last record, telling
            // an all-empty download apart from one whose only active day is the last.
            while (i<activitiesSize-1)
            {
                if(activityarray.get(i).getVuActivityDailyData().getActivityChangeInfos()!= null && !activityarray.get(i).getVuActivityDailyData().getActivityChangeInfos().isEmpty()) break; 
                i++;
            }

            if( i==activitiesSize-1 && (activityarray.get(i).getVuActivityDailyData().getActivityChangeInfos()== null || activityarray.get(i).getVuActivityDailyData().getActivityChangeInfos().isEmpty()) ) 
            {
                error.add(Error.NoActivityChangeInfo);
                return;
            }
            
            // Any skipped leading record means the first stored day had no activity changes.
            if(i>0) error.add(Error.NoActivityOnTheFirstDate);

            // Record time in seconds plus one, plus the first change's minute offset times 60,
            // scaled to milliseconds, minus ONEDAYmS. Example: a first change at minute 30 gives
            // (T+1+1800)*1000-ONEDAYmS.
            firstActivity=(activityarray.get(i).getTimeReal()+1+activityarray.get(i).getVuActivityDailyData().getActivityChangeInfos().get(0).getTimeOfChange()*60)*1000L-Globals.ONEDAYmS;
            
            //Get index last change info record
            final int firstActivityIndex=i;
            i=activitiesSize-1;
            // Index 0 is tested only when the download has a single record. Because
            // firstActivityIndex has change info, the scan always breaks at or above it, so
            // lastActivityIndex is never below firstActivityIndex.
            do
            {
                if(activityarray.get(i).getVuActivityDailyData().getActivityChangeInfos()!= null && !activityarray.get(i).getVuActivityDailyData().getActivityChangeInfos().isEmpty()) break; 
                i--;
            } while (i>0);
            if(i!=activitiesSize-1) error.add(Error.NoActivityOnTheLastDate);
            final int lastActivityIndex=i;

            // Uses the record's own time only, scaled to milliseconds, with no change offset
            // added.
            lastActivity=activityarray.get(lastActivityIndex).getTimeReal()*1000L;
            
            logger.info("First activity : " + Globals.getFormatedDate(firstActivity,false,true,true) + " last activity : "+ Globals.getFormatedDate(lastActivity,false,true,true));

            //Check missing days
            long previoustimestamp=activityarray.get(firstActivityIndex).getTimeReal();
            missingDays=0;
            for(i=firstActivityIndex+1; i<=lastActivityIndex;i++)
            {
                final long currenttimestamp=activityarray.get(i).getTimeReal();
                // Gaps are measured in ONEDAY steps between consecutive active-range records.
                // Example: records 3 ONEDAY apart take this branch and add 3-1=2 missing days with
                // a start and end date; 2 ONEDAY apart take the single-day branch; 1 ONEDAY apart
                // add nothing.
                if(currenttimestamp-previoustimestamp>(Globals.ONEDAY+Globals.ONEDAY))
                {
                    noActivityStart.add(Globals.getFormatedDate((previoustimestamp+Globals.ONEDAY)*1000,false,false,true));
                    noActivityEnd.add(Globals.getFormatedDate((currenttimestamp-Globals.ONEDAY)*1000,false,false,true));
                    missingDays+=(currenttimestamp-previoustimestamp)/Globals.ONEDAY-1;
                    logger.info("No activity record between "+Globals.getFormatedDate((previoustimestamp+Globals.ONEDAY)*1000,false,false,true)+" and : "+Globals.getFormatedDate((currenttimestamp-Globals.ONEDAY)*1000,false,false,true));
                }
                else if(currenttimestamp-previoustimestamp>(Globals.ONEDAY))
                {
                    noActivityDay.add(Globals.getFormatedDate((previoustimestamp+Globals.ONEDAY)*1000,false,false,true));
                    missingDays+=1;
                    logger.info("No activity recor on day "+Globals.getFormatedDate((previoustimestamp+Globals.ONEDAY)*1000,false,false,true));
                }
                previoustimestamp=currenttimestamp;
            }
        } 
        catch (Exception ex) 
    	{
            logger.error(null,ex);
            // Any failure anywhere in the analysis is reported as Error.Signature, at most once
            // per instance.
            if(!error.contains(Error.Signature))error.add(Error.Signature);
    	} 
        
    }
    
}
