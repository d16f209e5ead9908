/*
 * Decodes a device's error-status word into named boolean flags, choosing the bit layout from the
 * type of the terminal it belongs to. The byte-array constructor reads the word with
 * Globals.ReadLongFromArray and hands it to the long constructor. That constructor clears every
 * flag and then sets only the flags its layout defines. getString prints the flags of the matching
 * layout, asking the terminal for its type again rather than storing it.
 */
package IxteNix;

/**
 * Handle error report information from device
 */
public class ErrorBits
{
    /**
     * getString asks this terminal for its type again, so the printed layout follows the
     * terminal's current type, not necessarily the one used for decoding.
     */
    private Terminal terminal;
    private boolean Simcom;
    private boolean SIM;
    private boolean PIN;
    private boolean PUK;
    private boolean LowOrNoSignal;
    private boolean Flash;
    private boolean CAN;
    private boolean Remote;
    private boolean NotInDatabase;
    private boolean WrongServer;
    private boolean Time;
    private boolean Connection;
    private boolean RoamingConnection;
    private boolean APN;
    private boolean RegistrationDenied;
    private boolean NoBlueTooth;
    private boolean BlueToothDongle;
    private boolean GPSSignal;
    private boolean GPSServer;
    private boolean GPSNotRegistered;

    /**
     * Instantiate object with data from byte array
     * @param data data byte array
     * @param index index to data array start from
     * @param term terminal
     */
    ErrorBits(byte[] data, int index, Terminal term)
    {
        // Reads the status word starting at index and delegates, so both constructors decode the
        // same way.
        this(Globals.ReadLongFromArray(data, index), term);
    }

    /**
     * Instantiate object with data long
     * @param data data for error bits
     * @param term terminal
     */
    ErrorBits(long data, Terminal term)
    {
        terminal = term;
        // Every flag starts false, so flags outside the active layout always read false from their
        // getters.
        Simcom = false;
        SIM = false;
        PIN = false;
        PUK = false;
        LowOrNoSignal = false;
        Flash = false;
        CAN = false;
        Remote = false;
        NotInDatabase = false;
        WrongServer = false;
        Time = false;
        Connection = false;
        RoamingConnection = false;
        APN = false;
        RegistrationDenied = false;
        NoBlueTooth = false;
        BlueToothDongle = false;
        GPSSignal = false;
        GPSServer = false;
        GPSNotRegistered = false;

        // bit layout depends on the terminal type
        switch (terminal.getType())
        {
            // WIFI uses bit 0 for CAN and bit 1 for Remote; all higher bits are ignored.
            case WIFI:
                // Each test masks a single bit and compares the result with that bit's value, so a
                // flag is true exactly when its bit is set, whatever the other bits hold.
                CAN = (data & 0x00000001) == 1;
                Remote = (data & 0x00000002) == 2;
                break;
            // uRDD_v1 uses bits 0 to 4 for SIM, PIN, PUK, CAN and Remote. For 0x48 only CAN is
            // set, since bit 6 lies outside this layout.
            case uRDD_v1:
                SIM = (data & 1) == 1;
                PIN = (data & 2) == 2;
                PUK = (data & 4) == 4;
                CAN = (data & 8) == 8;
                Remote = (data & 0x10) == 0x10;
                break;
            // Any other type uses a 20-bit layout, bits 0 to 19 in field declaration order, and
            // ignores higher bits. Here 0x48 sets PUK (0x8) and CAN (0x40).
            default:
                Simcom = (data & 1) == 1;
                SIM = (data & 2) == 2;
                PIN = (data & 4) == 4;
                PUK = (data & 8) == 8;
                LowOrNoSignal = (data & 0x10) == 0x10;
                Flash = (data & 0x20) == 0x20;
                CAN = (data & 0x40) == 0x40;
                Remote = (data & 0x80) == 0x80;
                NotInDatabase = (data & 0x100) == 0x100;
                WrongServer = (data & 0x200) == 0x200;
                Time = (data & 0x400) == 0x400;
                Connection = (data & 0x800) == 0x800;
                RoamingConnection = (data & 0x1000) == 0x1000;
                APN = (data & 0x2000) == 0x2000;
                RegistrationDenied = (data & 0x4000) == 0x4000;
                NoBlueTooth = (data & 0x8000) == 0x8000;
                BlueToothDongle = (data & 0x10000) == 0x10000;
                GPSSignal = (data & 0x20000) == 0x20000;
                GPSServer = (data & 0x40000) == 0x40000;
                GPSNotRegistered = (data & 0x80000) == 0x80000;
        }

    }

    public boolean isSimcom()
    {
        return Simcom;
    }

    public boolean isSIM()
    {
        return SIM;
    }

    public boolean isPIN()
    {
        return PIN;
    }

    public boolean isPUK()
    {
        return PUK;
    }

    public boolean isBlueToothDongle()
    {
        return BlueToothDongle;
    }

    public boolean isFlash()
    {
        return Flash;
    }

    public boolean isCAN()
    {
        return CAN;
    }

    public boolean isRemote()
    {
        return Remote;
    }

    public boolean isNotInDatabase()
    {
        return NotInDatabase;
    }

    public boolean isWrongServer()
    {
        return WrongServer;
    }

    public boolean isTime()
    {
        return Time;
    }

    public boolean isConnection()
    {
        return Connection;
    }

    public boolean isRoamingConnection()
    {
        return RoamingConnection;
    }

    public boolean isAPN()
    {
        return APN;
    }

    public boolean isRegistrationDenied()
    {
        return RegistrationDenied;
    }

    public boolean isNoBlueTooth()
    {
        return NoBlueTooth;
    }

    public boolean isLowOrNoSignal()
    {
        return LowOrNoSignal;
    }

    public boolean isGPSSignal()
    {
        return GPSSignal;
    }

    public boolean isGPSServer()
    {
        return GPSServer;
    }

    public boolean isGPSNotRegistered()
    {
        return GPSNotRegistered;
    }

    /**
     * Get error bits as String
     * @return error bits as string
     */
    public String getString()
    {
        String string;
        // The branches mirror the constructor's switch, so only the flags of that layout are
        // printed; output starts with a newline and separates the name: value pairs with tabs.
        if (terminal.getType() == Terminal.Terminal_Type.WIFI)
        {
            string = "\nCAN: " + isCAN();
            string += "\tRemote: " + isRemote();
        }
        else if (terminal.getType() == Terminal.Terminal_Type.uRDD_v1)
        {
            string = "\nSIM: " + isSIM();
            string += "\tPIN: " + isPIN();
            string += "\tPUK: " + isPUK();
            string += "\tCAN: " + isCAN();
            string += "\tRemote: " + isRemote();
        }
        else
        {
            // The default layout prints all 20 flags in bit order, from Simcom at bit 0 to
            // GPSNotRegistered at bit 19.
            string = "\nSimcom: " + isSimcom();
            string += "\tSIM: " + isSIM();
            string += "\tPIN: " + isPIN();
            string += "\tPUK: " + isPUK();
            string += "\tLowOrNoSignal: " + isLowOrNoSignal();
            string += "\tFlash: " + isFlash();
            string += "\tCAN: " + isCAN();
            string += "\tRemote: " + isRemote();
            string += "\tNotInDatabase: " + isNotInDatabase();
            string += "\tWrongServer: " + isWrongServer();
            string += "\tTime: " + isTime();
            string += "\tConnection: " + isConnection();
            string += "\tRoamingConnection: " + isRoamingConnection();
            string += "\tAPN: " + isAPN();
            string += "\tRegistrationDenied: " + isRegistrationDenied();
            string += "\tNoBlueTooth: " + isNoBlueTooth();
            string += "\tBlueToothDongle: " + isBlueToothDongle();
            string += "\tGPSSignal: " + isGPSSignal();
            string += "\tGPSServer: " + isGPSServer();
            string += "\tGPSNotRegistered: " + isGPSNotRegistered();
        }
        return string;
    }
}
