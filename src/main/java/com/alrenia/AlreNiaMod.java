/*
 * Entry point holding the shared mod ID and logger; onInitialize only writes one startup line to
 * that logger.
 */
package com.alrenia;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlreNiaMod implements ModInitializer {
    public static final String MOD_ID = "alrenia";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        LOGGER.info("TS Widget initialized");
    }
}
