/*
 * Stand-in for the maker's file-parser library (not published): the 16-character card number of
 * a tachograph card.
 */
package com.svt.tachosafe.api.models.legacy;

import com.svt.tachosafe.api.core.helper.Bytes;
import java.nio.ByteBuffer;

public class CardNumber {
    private final String cardNumber;

    public CardNumber(ByteBuffer b) {
        cardNumber = Bytes.text(b, 16);
    }

    /** Reads a FullCardNumber: card type, issuing nation, card number. */
    public static CardNumber full(ByteBuffer b) {
        Bytes.skip(b, 2);
        return new CardNumber(b);
    }

    public String getCardNumber() {
        return cardNumber;
    }
}
