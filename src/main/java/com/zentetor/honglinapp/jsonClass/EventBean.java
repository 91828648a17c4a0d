/*
 * Wraps status, code and msg around a result that is directly a list of EventModel entries.
 */
package com.zentetor.honglinapp.jsonClass;

import com.zentetor.honglinapp.device.deviceModel.EventModel;

import java.util.ArrayList;

public class EventBean {

    public int status;
    public int code;
    public String msg;
    public ArrayList<EventModel> result;

}
