/*
 * Holds one day's sleep record, built with either of two constructors that differ only in whether
 * the bedtime and wake-up strings are given.
 */
package com.zentetor.honglinapp.home.homeModel;

public class SleepModel {
    public String dayTime = "";//日期
    public int sleepTime = 0; //睡眠时长
    public int sleepType = 0;//睡眠类型
    public int sleepScore = 0;// 睡眠得分
    public String sleepStartTime;//睡觉时间
    public String sleepEndTime;//起床时间

    /**
     * The full form takes the same four values as the short one, plus the start and end time
     * strings in that order.
     */
    public SleepModel(String dayTime,int sleepTime,int sleepType,int sleepScore,String sleepStartTime,String sleepEndTime){
        this.dayTime = dayTime;
        this.sleepTime = sleepTime;
        this.sleepType = sleepType;

        this.sleepScore = sleepScore;
        this.sleepStartTime = sleepStartTime;
        this.sleepEndTime = sleepEndTime;
    }

    /**
     * Leaves sleepStartTime and sleepEndTime null, because those two fields have no initializer,
     * unlike the other four.
     */
    public SleepModel(String dayTime,int sleepTime,int sleepType,int sleepScore){
        this.dayTime = dayTime;
        this.sleepTime = sleepTime;
        this.sleepType = sleepType;
        this.sleepScore = sleepScore;

    }
}
