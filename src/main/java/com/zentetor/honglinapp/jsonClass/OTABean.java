/*
 * Wraps status, code and msg around a result giving deviceSn, versionNumber, url, remark and
 * createTime strings, plus the fileSize and force integers.
 */
package com.zentetor.honglinapp.jsonClass;

public class OTABean {

    public int status;
    public int code;
    public String msg;
    public Result result;

    public class Result {

        public String deviceSn;
        public String versionNumber;
        public String url;
        public String remark;
        public String createTime;
        public int fileSize;
        public int force;
    }
}
