/*
 * String tags for BLE connection state and sport data, plus two integer codes.
 */
package com.zentetor.honglinapp;

public class AppConst {

    public static String ble_connected = "ble_connected";
    public static String ble_disConnected = "ble_disConnected";

    public static String sport_data = "sport_data";

    public static int ok_code = 200;
    public static int sport_code = 201;
}
