package com.syveno.generic.connexion.printer_discovery.api;

/**
 * An interface used to monitor a just instant printer discovery service.
 * <p>
 * This result of this just instant service is made up of a set of printer descriptors ;
 * a printer descriptor is present in the result when its associated printer sent an appropriate packet
 * to the default port and that the packet is decoded.
 * The printer could return several packets if it is a multi-homed equipment.
 * In this case, a descriptor is present in the result for each IP of the multi-homed equipment.
 * <p>
 * The service is considered completed when it was triggered for 2 seconds.
 * <p>
 * The instances of this interface may be concurrently used by several objects
 * as the result of the service is fixed during 2 seconds (from the trigger and while it not triggered again).
 * <p>
 * So when the instance is completed then getter's results remain the same.
 * In other words, a dedicated instance is necessary to perform any new discovery.
 */
public interface PrinterDiscoveryMonitor {

	/** @return the results lately computed. */
	PrinterDescriptor[] getPrinterDescriptors();

	/** @return true if the service is running. */
	boolean isRunning();

	/** @return true if the service is completed. */
	boolean isCompleted();
}
