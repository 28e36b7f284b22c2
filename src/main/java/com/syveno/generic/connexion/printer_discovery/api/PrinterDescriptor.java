package com.syveno.generic.connexion.printer_discovery.api;

import java.net.InetAddress;

/**
 * Read-only view of one discovered printer address. Most getters may return null, as noted per
 * method, so callers must check before use.
 */
public interface PrinterDescriptor
{
	/** @return the printer's IP */
	InetAddress getInetAdress();
	
	/** @return the model as provided by the printer or null if not specified */
	String getModel();
	
	/** @return the release as provided by the printer or null if not specified */
	String getRelease();
	
	/**
	 * @return the backchannel enum of the printer or null if not specified or it is a non-Oce printer.
	 * @see BackChannel
	 */
	BackChannel getBackChannel();
	
	/**
	 * @return the manufacturer of the printer or null if not specified or it is a non-Oce printer.
	 */
	String getManufacturer();
	
	/** @return the string to display to the end user (null if not specified). */
	String getHostName();
	
}
