package com.belsano.main;

/**
 * Account platform settings, written by BELSANOApplicationMethods from the game's config.
 */
public class PassportConst {
    /**
     * Empty until it is set from the config. Passport puts it in front of every request path.
     */
    public static String SDK_HOST = "";
}
