/*
 * Lists the home screen card kinds, each with a fixed integer code; a map filled once at class
 * load lets valueOf(int) turn a code back into its type, returning null for unknown codes.
 */
package com.meldavo.homescreen;

import java.util.HashMap;
import java.util.Map;

public enum CardType {
    MESSAGE(0),
    AGENDA(1),
    MEETINGS(2),
    SPONSOR(3),
    RATE(4);

    private int value;
    private static Map<Integer, CardType> map = new HashMap<>();

    static {
        for (CardType cardTypes : CardType.values()) {
            map.put(cardTypes.value, cardTypes);
        }
    }
    CardType(int cardType) {
        this.value = cardType;
    }

    public static CardType valueOf(int cardType) {
        return map.get(cardType);
    }

    public int getValue() {
        return value;
    }
}
