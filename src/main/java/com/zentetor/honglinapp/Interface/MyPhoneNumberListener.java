/*
 * Single-method callback that hands a phone number string to whoever implements it.
 */
package com.zentetor.honglinapp.Interface;

public interface MyPhoneNumberListener {
    void getPhoneNumber(String phoneNumber);
}
