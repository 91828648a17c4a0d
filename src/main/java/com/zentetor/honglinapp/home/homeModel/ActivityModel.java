/*
 * Holds one day's activity totals (steps, calories, distance) as a plain record, with each field
 * set straight from the constructor arguments.
 */
package com.zentetor.honglinapp.home.homeModel;

public class ActivityModel {
    public String dayTime = "";//日期
    public int bushu = 0;      //步数
    public int kll = 0;        //卡路里
    public int distance = 0;   //距离

    public ActivityModel(String dayTime,int bushu,int kll,int distance){
        this.dayTime = dayTime;
        this.bushu = bushu;
        this.kll = kll;
        this.distance = distance;
    }
}
