package com.calrotor.ads;

/**
 * One ad slot of the configuration: the code handed to the ad network, how many times the slot
 * counts when a slot is drawn, and the network (empresa) that serves it.
 */
public class AdSlot {
	private String code = "";
	private int fillRate = 0;
	private int idEmpresa = 0;

	public String getCode() {
		return code;
	}
	public void setCode( final String code ) {
		this.code = code;
	}
	public int getFillRate() {
		return fillRate;
	}
	public void setFillRate( final int fillRate ) {
		this.fillRate = fillRate;
	}
	public int getIdEmpresa() {
		return idEmpresa;
	}
	public void setIdEmpresa( final int idEmpresa ) {
		this.idEmpresa = idEmpresa;
	}
}
