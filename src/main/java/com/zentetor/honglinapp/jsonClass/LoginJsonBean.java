/*
 * Wraps status, code and msg around a static nested Result that holds the user_id, token, mac and
 * nickname strings.
 */
package com.zentetor.honglinapp.jsonClass;

public class LoginJsonBean {

    public int status;
    public int code;
    public String msg;
    public Result result;

    public static class Result {
        public String user_id;
        public String token;
        public String mac;
        public String nickname;
    }
}
