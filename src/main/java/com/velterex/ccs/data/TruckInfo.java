/*
 * Plain holder for a truck number and its start and end odometer readings.
 */
package com.velterex.ccs.data;

public class TruckInfo {
	public String truckNumber;
	public int startOdometer;
	public int endOdometer;
	public TruckInfo() {
		truckNumber = "";
		startOdometer = 0;
		endOdometer = 0;
	}
}
