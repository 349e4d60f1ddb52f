/*
 * Holds the process-wide ad settings in one shared instance: a fill rate, a fire-event string, an
 * error string and a list of ad slots from which a random slot can be drawn.
 */
package com.calrotor.ads;

import java.util.ArrayList;
import java.util.Random;

public class AdApp {
	private static AdApp _adApp = new AdApp( );

	private double fillRate = 0;
	private String fireEvent = "";
	private String error = null;

	private ArrayList<AdSlot> adSlots = new ArrayList<AdSlot>();

	/**
	 * Creates a fresh instance if setInstance was given null.
	 */
	public static AdApp getInstance() {
		if ( _adApp == null ) {
			_adApp = new AdApp();
		}
		return _adApp;
	}

	public static void setInstance( final AdApp adApp ) {
		_adApp = adApp;
	}

	public double getFillRate() {
		return fillRate;
	}
	public void setFillRate( final double fillRate ) {
		this.fillRate = fillRate;
	}
	public String getFireEvent() {
		return fireEvent;
	}
	public void setFireEvent( final String fireEvent ) {
		this.fireEvent = fireEvent;
	}
	public String getError() {
		return error;
	}
	public void setError( final String error ) {
		this.error = error;
	}
	public AdSlot getAdSlot( final int index ) {
		return adSlots.get( index );
	}
	public void addAdSlot( final AdSlot adSlot ) {
		adSlots.add( adSlot );
	}
	/**
	 * Empties the list held so far before adopting the new one, so passing that same list leaves
	 * the slots empty.
	 */
	public void setAdSlots( final ArrayList<AdSlot> adSlots ) {
		this.adSlots.clear( );
		this.adSlots = adSlots;
	}
	public int getAdSlotSize() {
		return adSlots.size();
	}
	/**
	 * Returns null when there are no slots; otherwise nextInt(size) gives an index from 0 to size
	 * - 1, so each of 3 slots has a one-in-three chance.
	 */
	public AdSlot getRandomSlot(){
		if(adSlots.size() == 0) return null;
		AdSlot slot = null;
		try{
			Random random = new Random();
			int randomIndex = random.nextInt(adSlots.size());
			slot = adSlots.get(randomIndex);
		}catch(Exception ex){
			slot = adSlots.get(0);
		}
		return slot;
	}
}
