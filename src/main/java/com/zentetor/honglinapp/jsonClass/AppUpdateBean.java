/*
 * Mirrors a status, code and msg envelope whose result holds a supported flag and a NewVersion
 * with a version string, size, download url, mark and creation time.
 */
package com.zentetor.honglinapp.jsonClass;

public class AppUpdateBean {

    public int status;
    public int code;
    public String msg;
    public Result result;

    /**
     * Result and NewVersion are non-static inner classes, so code that creates them directly needs
     * an enclosing AppUpdateBean instance.
     */
    public class Result {
        public int supported;
        public NewVersion newVersion;
    }
    public class NewVersion {
        public String versionNumber;
        public int fileSize;
        public String url;
        public String mark;
        public String createTime;
    }
}
