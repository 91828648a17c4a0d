/*
 * Wraps status, code and msg around a result that is directly a list of ClockModel entries.
 */
package com.zentetor.honglinapp.jsonClass;

import com.zentetor.honglinapp.device.deviceModel.ClockModel;

import java.util.ArrayList;

public class ClockBean {

    public int status;
    public int code;
    public String msg;
    public ArrayList<ClockModel> result;

}
