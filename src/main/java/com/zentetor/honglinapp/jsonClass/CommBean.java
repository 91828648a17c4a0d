/*
 * Uses the same status, code and msg envelope, with result kept as a plain string.
 */
package com.zentetor.honglinapp.jsonClass;

public class CommBean {

    public int status;
    public int code;
    public String msg;
    public String result;


}
