/*
 * A device's SIM number, as read from the device table.
 */
package com.yw.model;

public class DeviceInfo {
	private final String simNum;

	public DeviceInfo(String simNum) {
		this.simNum = simNum;
	}

	public String getSimNum() {
		return simNum;
	}
}
