package com.syveno.generic.connexion.printer_discovery.api;

/**
 * An enumeration of the technologies used to access the printer.
 * 
 */

public enum BackChannel {

    // the string of each constant is the one used by the printers in the
    // BackChannel element

    None("NO_BC"), Oci("OCI"), Obis("OBIS"), Wave("WAVE");


    /**
     * an utility method used to retrieve the appropriate backchannel constant.
     * 
     * @param s may be null
     * @return the enum item or null if not found.
     */
    static public BackChannel convertFromString(String s) {
        BackChannel result = null;
        for (BackChannel backChannel : BackChannel.values()) {
            // Matching uses contains rather than equals, so a value with extra text around the
            // name still maps. The first constant in declaration order that matches wins.
            if (s != null && s.contains(backChannel.typename)) {
                result = backChannel;
                break;
            }
        }
        return result;
    }

    /** the string sent by the printers for this backchannel */
    private final String typename;

    BackChannel(String typename) {
        this.typename = typename;
    }
}
