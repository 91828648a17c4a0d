/*
 * Wraps status, code and msg around a result that holds only the bindUid string.
 */
package com.zentetor.honglinapp.jsonClass;

public class BindBean {

    public int status;
    public int code;
    public String msg;
    public Result result;

    public class Result {
        public String bindUid;
    }
}
