/*
 * Stand-in for the maker's file-parser library (not published): parses a driver card download
 * file, the card's elementary files one after the other (EU Reg. 3821/85 Annex 1B, Appendix 7
 * section 3): file ID (2), type (1: 0 data, 1 its signature), length (2), value. Read are
 * EF_Identification (0520) and EF_Driver_Activity_Data (0504); Gen2 records (types 2, 3) are
 * passed over. No signature cryptography: each data EF of the tachograph application (05xx) is
 * signed when its signature record follows it. Test cards are known by their keys only, so none
 * is reported.
 */
package com.svt.tachosafe.api.core.helper;

import com.svt.tachosafe.api.models.legacy.card.DriverCard;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

public class ParseDriverCard {

    public enum SignatureErrors {
        SignatureMissing
    }

    private final ArrayList<SignatureErrors> signError = new ArrayList<>();

    /** Throws when the file cannot be read or has no EF_Identification. */
    public DriverCard parseFile(String filename) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(Paths.get(filename)));
        ByteBuffer identification = null, activity = null;
        int unsigned = -1; // the data EF waiting for its signature
        boolean missing = false;
        while (b.remaining() >= 5) {
            int fid = b.getShort() & 0xFFFF, type = b.get(), len = b.getShort() & 0xFFFF;
            if (len > b.remaining()) {
                b.position(b.position() - 5);
                break;
            }
            ByteBuffer value = b.slice();
            value.limit(len);
            Bytes.skip(b, len);
            if (type == 1 && fid == unsigned)
                unsigned = -1;
            if (type != 0)
                continue;
            missing |= unsigned != -1;
            unsigned = (fid & 0xFF00) == 0x0500 ? fid : -1;
            if (fid == 0x0520)
                identification = value;
            if (fid == 0x0504)
                activity = value;
        }
        // A cut file leaves bytes over or a data EF without its signature.
        if (missing || unsigned != -1 || b.hasRemaining())
            signError.add(SignatureErrors.SignatureMissing);
        if (identification == null)
            throw new IOException("No EF_Identification in " + filename);
        return new DriverCard(identification, activity, signError.isEmpty());
    }

    public ArrayList<SignatureErrors> getSignError() {
        return signError;
    }

    public boolean isTestDriverCard() {
        return false;
    }
}
