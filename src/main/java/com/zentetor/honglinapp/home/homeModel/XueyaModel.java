/*
 * Pairs a date string with highXueya and lowXueya integers; the constructor order is date, high,
 * low, so swapping the two ints stores them reversed.
 */
package com.zentetor.honglinapp.home.homeModel;

public class XueyaModel {
    public String dayTime = "";
    public int highXueya = 0;
    public int lowXueya = 0;

    public XueyaModel(String dayTime,int highXueya,int lowXueya){
        this.dayTime = dayTime;
        this.highXueya = highXueya;
        this.lowXueya = lowXueya;
    }
}
