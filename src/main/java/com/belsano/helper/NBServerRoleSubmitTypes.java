package com.belsano.helper;

/**
 * When a server and role report is sent.
 */
public enum NBServerRoleSubmitTypes {
    /**
     * Its name() is sent as the type field of the role report.
     */
    ENTER_GAME
}
