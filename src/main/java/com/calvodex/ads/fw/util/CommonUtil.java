/*
 * Holds one PersistenceLite, created when the class loads, that every caller of getPersistenceLite
 * shares.
 */
package com.calvodex.ads.fw.util;

import com.adventnet.persistence.PersistenceLite;

public class CommonUtil {

    private static final PersistenceLite PERSISTENCE_LITE = new PersistenceLite();

    public static PersistenceLite getPersistenceLite () {
        return PERSISTENCE_LITE;
    }
}
