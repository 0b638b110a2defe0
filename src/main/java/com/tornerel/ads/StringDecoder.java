/*
 * Stand-in for the ad SDK's string decoder, which is not part of this library: it decodes nothing
 * and hands its argument back unchanged, so the detectors run on their hidden strings as they are.
 */
package com.tornerel.ads;

public class StringDecoder {

    public static String decode(String encoded) {
        return encoded;
    }
}
