/*
 * Holds one company card's identity and card data, and registers cards in a static map keyed by
 * the hex form of their 8-byte serial number. A card is built either from a serial, number and
 * company id, or from a stream in a fixed binary-plus-text layout. UpdateCompanyCardData later
 * overwrites the fields from a raw 139-byte card record. Each setter compares the new value with
 * the old one, and only on a difference logs it and raises the change flag, so the flag shows
 * whether anything read from a card differs from what was held. GetUpdateCompanyCardData packs the
 * current fields back into a byte array, with the company id and serial in front.
 */
package IxteNix;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Handle company card data
 */
public class CompanyCard
{
    /**
     * Shared by all instances: the key is getCompanySerialNumberString() and the value is the
     * card. A card whose serial is already present replaces the earlier entry, and nothing here
     * removes entries.
     */
    public static HashMap map = new HashMap();
    private byte[] SerialNumber;
    private int companyid;
    private SmartCardReaderNode reader;
    private byte cardIssuingMemberState;
    private String cardNumber;
    private String cardIssuingAuthorityName;
    /**
     * Issue, validity-begin and expiry times are held in milliseconds; the byte formats carry
     * seconds, so the readers multiply by 1000 and the writer divides by 1000.
     */
    private long cardIssueDate;
    private long cardValidityBegin;
    private long cardExpiryDate;
    private String companyName;
    private String companyAddress;
    private String cardHolderPreferredLanguage;
    /**
     * Raised by any setter that stores a different value; cleared by the stream constructor and
     * otherwise only through setChange.
     */
    private boolean change;

    /**
     * Constructor
     * @param serial company serial number as byte array
     * @param number company card number
     * @param compid company database id
     */
    CompanyCard(byte[] serial, String number, int compid)
    {
        // The serial is stored in an 8-byte array: a shorter argument leaves the trailing bytes
        // zero, while one longer than 8 makes arraycopy throw IndexOutOfBoundsException.
        SerialNumber = new byte[8];
        System.arraycopy(serial, 0, SerialNumber, 0, serial.length);
        cardNumber = number;
        companyid = compid;
        // Registration comes after SerialNumber is set, because the map key is derived from it.
        map.put(getCompanySerialNumberString(), this);
    }

    /**
     * Constructor
     * @param in input stream holding the company card data
     */
    CompanyCard(DataInputStream in)
    {
        try
        {
            // Read order must match the producer: int company id, 8 serial bytes, 16 card-number
            // bytes, three int times in seconds, one member-state byte, then four text lines.
            companyid = in.readInt();

            SerialNumber = new byte[8];
            in.readFully(SerialNumber, 0, 8);

            byte[] cardnumber = new byte[16];
            in.readFully(cardnumber, 0, 16);
            // Decoded with the platform default charset and not trimmed, so any padding inside the
            // 16 bytes stays in the string.
            cardNumber = new String(cardnumber);

            // The 1000L makes the multiplication long: 1,600,000,000 seconds times an int 1000
            // would overflow, whereas as a long it gives 1,600,000,000,000 ms.
            cardIssueDate = in.readInt() * 1000L;
            cardValidityBegin = in.readInt() * 1000L;
            cardExpiryDate = in.readInt() * 1000L;
            cardIssuingMemberState = in.readByte();
            // The remaining fields are newline-terminated UTF-8 lines; each is trimmed, so
            // surrounding spaces are dropped.
            BufferedReader lineReader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            cardIssuingAuthorityName = lineReader.readLine().trim();
            companyName = lineReader.readLine().trim();
            companyAddress = lineReader.readLine().trim();
            cardHolderPreferredLanguage = lineReader.readLine().trim();

            // Reached only if every read succeeded, so a card whose stream failed is never put
            // into the map.
            map.put(getCompanySerialNumberString(), this);

            change = false;
        }
        catch (IOException ex)
        {
            // On failure the object is left partly filled and is still handed back to the caller.
            Main.getLogger().error(null, ex);
        }
    }

    /**
     * Set company data from a byte array. Format is custom. See code comments for format
     * @param CardIdentification byte array from which the data is read
     */
    public void UpdateCompanyCardData(byte[] CardIdentification)
    {
//                CardIdentification holds data in following format
//                1 Byte - cardIssuingMemberState Type: unsigned integer
//                16 Bytes Card Number:String
                //is card number valid ASCII?
        String cardnumber = new String(CardIdentification, 1, 16, StandardCharsets.US_ASCII);
        // Only the card number is validated; if it holds a non-ASCII byte, no field is touched and
        // only an info line is logged.
        if (Globals.isASCII(cardnumber))
        {
            int i = 0;
            // Fixed offsets are: 0 member state, 1 card number, 17 authority name, 53 issue, 57
            // validity begin, 61 expiry, 65 company name, 101 address, 137 language, so the array
            // must hold at least 139 bytes.
            setCardIssuingMemberState(CardIdentification[i]); //Type: unsigned integer
            i++;
            // Each setter stores only a differing value, so reapplying an identical record leaves
            // the change flag as it was.
            setCardNumber(cardnumber); //space padded string
            i = i + 16;
//                36 Bytes Card Issuing Authority Name:String
            setCardIssuingAuthorityName(Globals.GetStringFromByteArray(CardIdentification, i, 36));
            i = i + 36;
//                4 Bytes Card Issue Date Type:Time  LittleEndian
            setCardIssueDate(Globals.ReadLongFromArrayBE(CardIdentification, i) * 1000);
            i = i + 4;
//                4 Bytes Card Validity Begin Type:Time  LittleEndian
            setCardValidityBegin(Globals.ReadLongFromArrayBE(CardIdentification, i) * 1000);
            i = i + 4;
//                4 Bytes Card Expiry Date Type:Time  LittleEndian
            setCardExpiryDate(Globals.ReadLongFromArrayBE(CardIdentification, i) * 1000);
            i = i + 4;
            //36 Bytes Company name: String
            setCompanyName(Globals.GetStringFromByteArray(CardIdentification, i, 36));
            i = i + 36;
            //36 Bytes Company Address: String
            setCompanyAddress(Globals.GetStringFromByteArray(CardIdentification, i, 36));
            // After this step i is 137, where the two-byte language code starts; it is decoded
            // with the platform default charset and not trimmed.
            i = i + 36;
            //2 Bytes Card Holder Preferred Language Type:String
            setCardHolderPreferredLanguage(new String(CardIdentification, i, 2)); 
        }
        else
            Main.getLogger().info("None ASCII character in company card number, not updated");
    }

    /**
     * Serialize the card data to a byte array
     * @return byte array holding the card data
     */
    public byte[] GetUpdateCompanyCardData()
    {
        // The variable-length strings are encoded first because their byte lengths size the
        // buffer.
        byte[] cardissuingauthorityname = cardIssuingAuthorityName.getBytes(StandardCharsets.UTF_8);
        byte[] companyname = companyName.getBytes(StandardCharsets.UTF_8);
        byte[] companyaddress = companyAddress.getBytes(StandardCharsets.UTF_8);
        // The fixed part is 4+8+16+12+1 = 41 bytes, plus three NUL terminators and 2 language
        // bytes. With names of 3, 5 and 10 UTF-8 bytes the buffer is 41+3+1+5+1+10+1+2 = 64 bytes.
        int buffsize = 4 + // int
                8 + // serial number
                16 + // space padded String
                4 + // int
                4 + // int
                4 + // int
                1 + // byte
                cardissuingauthorityname.length + // String
                1 + // '\0'
                companyname.length + // String
                1 + // '\0'
                companyaddress.length + // String
                1 + // '\0'
                2; // byte[2]
        byte[] send = new byte[buffsize];
        int index = 0;

        //4 bytes Company id
        Globals.WriteLongToArray(companyid, send, index);
        index += 4;

        //8 bytes company serial number
        System.arraycopy(SerialNumber, 0, send, index, 8);
        index += 8;

        //16 bytes company card number
        byte[] cardnumber = cardNumber.getBytes();
        // The card number is encoded with the platform default charset, unlike the UTF-8 strings
        // below.
        System.arraycopy(cardnumber, 0, send, index, cardnumber.length);
        index += cardnumber.length;
        // Shorter numbers are filled with zero bytes up to 16; for example, a 12-byte number gets
        // 4 zeros, which keeps the issue date at offset 28.
        if (cardnumber.length < 16)
        {
            for (int length = 16 - cardnumber.length; length > 0; length--)
            {
                send[index++] = 0;
            }
        }

        //4 bytes issue date
        Globals.WriteLongToArray(cardIssueDate / 1000, send, index);
        // Times go out in seconds, the inverse of the multiplication by 1000 on reading; integer
        // division drops any sub-second part.
        index += 4;

        //4 bytes validity date
        Globals.WriteLongToArray(cardValidityBegin / 1000, send, index);
        index += 4;

        //4bytes expiry date
        Globals.WriteLongToArray(cardExpiryDate / 1000, send, index);
        index += 4;

        //1 bytes Card Issuing Member State 
        send[index++] = cardIssuingMemberState;

        //String Card Issuing Authority Name
        System.arraycopy(cardissuingauthorityname, 0, send, index, cardissuingauthorityname.length);
        index += cardissuingauthorityname.length;
        // Each string is written as raw bytes followed by a 0 terminator, unlike the
        // newline-separated lines the stream constructor reads.
        send[index++] = 0;

        //String Company Name
        System.arraycopy(companyname, 0, send, index, companyname.length);
        index += companyname.length;
        send[index++] = 0;

        //String Company Address
        System.arraycopy(companyaddress, 0, send, index, companyaddress.length);
        index += companyaddress.length;
        send[index++] = 0;

        //byte[2]  Card Holder Preferred Language
        byte[] cardholderpreferredlanguage = cardHolderPreferredLanguage.getBytes();
        // Exactly two bytes are copied, so the language string must encode to at least two bytes.
        System.arraycopy(cardholderpreferredlanguage, 0, send, index, 2);
        index += 2;

        // index now equals buffsize, since every write step matches one term of the size sum.
        return send;
    }

    /**
     * Get serial number
     * @return company serial number as byte array
     */
    public byte[] getCompanySerialNumber()
    {
        // Returns the internal array itself; changing its contents changes this card's serial but
        // not its key in map.
        return SerialNumber;
    }
    
    /**
     * Get serial number in hex format
     * @return company serial number as hex formated string
     */
    final public String getCompanySerialNumberString()
    {
        // Declared final because both constructors call it to build the map key, so a subclass
        // cannot change how that key is formed.
        return Globals.getHexString(SerialNumber);
    }

    /**
     * Get company card number
     * @return company card number as String
     */
    public String getCompanyCard()
    {
        return getCardNumber();
    }

    /**
     * Get company database id
     * @return company database id
     */
    public int getCompanyid()
    {
        return companyid;
    }

    public SmartCardReaderNode getReader()
    {
        return reader;
    }

    public void setReader(SmartCardReaderNode iReader)
    {
        reader = iReader;
    }

    public byte getCardIssuingMemberState()
    {
        return cardIssuingMemberState;
    }

    public String getCardNumber()
    {
        return cardNumber;
    }

    public String getCardIssuingAuthorityName()
    {
        return cardIssuingAuthorityName;
    }

    public long getCardIssueDate()
    {
        return cardIssueDate;
    }

    public long getCardValidityBegin()
    {
        return cardValidityBegin;
    }

    public long getCardExpiryDate()
    {
        return cardExpiryDate;
    }
    
    public boolean isCardExpired()
    {
        // expiry dates before 1980-01-01 are treated as unset
        return (cardExpiryDate > 315532800000L) && (cardExpiryDate < System.currentTimeMillis());
    }

    public String getCardExpiryDateString()
    {
        return Globals.getFormatedDay(cardExpiryDate, false);
    }

    public String getCompanyName()
    {
        return companyName;
    }

    public String getCompanyAddress()
    {
        return companyAddress;
    }

    public String getCardHolderPreferredLanguage()
    {
        return cardHolderPreferredLanguage;
    }

    public void setCardIssuingMemberState(byte cardIssuingMemberState)
    {
        // Logs and raises the change flag only when the byte differs; an equal value leaves
        // everything as it is.
        if (this.cardIssuingMemberState != cardIssuingMemberState)
        {
            Main.getLogger().info("CompanyCard cardIssuingMemberState changed from " + this.cardIssuingMemberState + " to : " + cardIssuingMemberState);
            this.cardIssuingMemberState = cardIssuingMemberState;
            setChange(true);
        }
    }

    public void setCardNumber(String cardNumber)
    {
        // Null-safe comparison: null to non-null counts as a change and null to null does not;
        // otherwise String.equals decides. The other String setters follow the same pattern.
        if (this.cardNumber == null ? cardNumber != null : !this.cardNumber.equals(cardNumber))
        {
            Main.getLogger().info("CompanyCard cardNumber changed from " + this.cardNumber + " to : " + cardNumber);
            this.cardNumber = cardNumber;
            setChange(true);
        }
    }

    public void setCardIssuingAuthorityName(String cardIssuingAuthorityName)
    {
        if (this.cardIssuingAuthorityName == null ? cardIssuingAuthorityName != null : !this.cardIssuingAuthorityName.equals(cardIssuingAuthorityName))
        {
            Main.getLogger().info("CompanyCard cardIssuingAuthorityName changed from " + this.cardIssuingAuthorityName + " to : " + cardIssuingAuthorityName);
            this.cardIssuingAuthorityName = cardIssuingAuthorityName;
            setChange(true);
        }
    }

    public void setCardIssueDate(long cardIssueDate)
    {
        if (this.cardIssueDate != cardIssueDate)
        {
            Main.getLogger().info("CompanyCard cardIssueDate changed from " + this.cardIssueDate + " to : " + cardIssueDate);
            this.cardIssueDate = cardIssueDate;
            setChange(true);
        }
    }

    public void setCardValidityBegin(long cardValidityBegin)
    {
        if (this.cardValidityBegin != cardValidityBegin)
        {
            Main.getLogger().info("CompanyCard cardValidityBegin changed from " + this.cardValidityBegin + " to : " + cardValidityBegin);
            this.cardValidityBegin = cardValidityBegin;
            setChange(true);
        }
    }

    public void setCardExpiryDate(long cardExpiryDate)
    {
        if (this.cardExpiryDate != cardExpiryDate)
        {
            Main.getLogger().info("CompanyCard cardExpiryDate changed from " + this.cardExpiryDate + " to : " + cardExpiryDate);
            this.cardExpiryDate = cardExpiryDate;
            setChange(true);
        }
    }

    public void setCompanyName(String companyName)
    {
        if (this.companyName == null ? companyName != null : !this.companyName.equals(companyName))
        {
            Main.getLogger().info("CompanyCard companyName changed from " + this.companyName + " to : " + companyName);
            this.companyName = companyName;
            setChange(true);
        }
    }

    public void setCompanyAddress(String companyAddress)
    {
        if (this.companyAddress == null ? companyAddress != null : !this.companyAddress.equals(companyAddress))
        {
            Main.getLogger().info("CompanyCard companyAddress changed from " + this.companyAddress + " to : " + companyAddress);
            this.companyAddress = companyAddress;
            setChange(true);
        }
    }

    public void setCardHolderPreferredLanguage(String cardHolderPreferredLanguage)
    {
        if (this.cardHolderPreferredLanguage == null ? cardHolderPreferredLanguage != null : !this.cardHolderPreferredLanguage.equals(cardHolderPreferredLanguage))
        {
            Main.getLogger().info("CompanyCard cardHolderPreferredLanguage changed from " + this.cardHolderPreferredLanguage + " to : " + cardHolderPreferredLanguage);
            this.cardHolderPreferredLanguage = cardHolderPreferredLanguage;
            setChange(true);
        }
    }

    public boolean isChange()
    {
        return change;
    }

    public void setChange(boolean change)
    {
        // Setting false only resets the flag that setters raise; the stored values and the logged
        // lines stay as they are.
        this.change = change;
    }
}
