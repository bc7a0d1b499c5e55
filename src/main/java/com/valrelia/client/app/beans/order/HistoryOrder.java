/*
 * A mutable holder for one order's summary: the driver, the distance, the amount paid, the status
 * and the cancel reason, each with a getter and a setter. Every field is boxed or a reference, so
 * each starts null, and a reader must handle a value that was never set. Being Serializable, it
 * can be put in an Intent or a Bundle.
 */
package com.valrelia.client.app.beans.order;

import java.io.Serializable;

/**
 * One order's summary, as the order detail screen shows it.
 */
public class HistoryOrder implements Serializable {
	private static final long serialVersionUID = 1L;

	private Long id;
	private String driverAvatar;
	private String driverName;
	private Float driverStar;
	private Double ridingDistance;
	/**
	 * The amount paid, boxed as a Double, so code that formats it must check for null first.
	 */
	private Double actualAmount;
	private Short status;
	private String cancelledReason;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getDriverAvatar() {
		return driverAvatar;
	}

	public void setDriverAvatar(String driverAvatar) {
		this.driverAvatar = driverAvatar;
	}

	public String getDriverName() {
		return driverName;
	}

	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}

	public Float getDriverStar() {
		return driverStar;
	}

	public void setDriverStar(Float driverStar) {
		this.driverStar = driverStar;
	}

	public Double getRidingDistance() {
		return ridingDistance;
	}

	public void setRidingDistance(Double ridingDistance) {
		this.ridingDistance = ridingDistance;
	}

	public Double getActualAmount() {
		return actualAmount;
	}

	public void setActualAmount(Double actualAmount) {
		this.actualAmount = actualAmount;
	}

	public Short getStatus() {
		return status;
	}

	public void setStatus(Short status) {
		this.status = status;
	}

	public String getCancelledReason() {
		return cancelledReason;
	}

	public void setCancelledReason(String cancelledReason) {
		this.cancelledReason = cancelledReason;
	}
}
