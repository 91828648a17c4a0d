/*
 * Pairs a date string with one xueyang integer, both taken straight from the constructor.
 */
package com.zentetor.honglinapp.home.homeModel;

public class XueyangModel {
    public String dayTime = "";
    public int xueyang = 0;

    public XueyangModel(String dayTime,int xueyang){
        this.dayTime = dayTime;
        this.xueyang = xueyang;
    }
}
