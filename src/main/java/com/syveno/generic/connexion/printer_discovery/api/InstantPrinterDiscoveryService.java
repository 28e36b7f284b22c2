package com.syveno.generic.connexion.printer_discovery.api;

/**
 * Entry point for a one-shot discovery. Callers poll the returned monitor rather than waiting on a
 * callback.
 */
public interface InstantPrinterDiscoveryService {

	/**
	 * A request to create a monitoring about a just instant service.
	 * @return the monitor (could be used concurrently by multiple objects)
	 * @see PrinterDiscoveryMonitor
	 */
	PrinterDiscoveryMonitor discover();
}
