/*
 * Pairs a date string with a single heart-rate integer, both set by the constructor.
 */
package com.zentetor.honglinapp.home.homeModel;

public class XinlvModel {
    public String dayTime = ""; //日期
    public int xinlv = 0; //心率

    public XinlvModel(String dayTime,int xinlv){
        this.dayTime = dayTime;
        this.xinlv = xinlv;
    }
}
