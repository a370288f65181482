/*
 * Two string fields, promode and id, both null until assigned.
 */
package com.norrotec.rplayer.models;

public class UserLicense {
    public String promode;
    public String id;
}
