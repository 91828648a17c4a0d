/*
 * Pairs a contact name with a phone number; isSel starts false until set.
 */
package com.zentetor.honglinapp.device.deviceModel;

public class PhoneModel {

	public String name;
	
	public String telPhone;
	
	public boolean isSel;
	
	public PhoneModel(String name, String telPhone) {
		super();
		this.name = name;
		this.telPhone = telPhone;
	}
}
