/*
 * Hands out the discovery service; each call builds a fresh PrinterDiscoveryServiceImplementation,
 * so separate callers do not share its reused monitor.
 */
package com.syveno.generic.connexion.printer_discovery.api;

import com.syveno.generic.connexion.printer_discovery.spi.PrinterDiscoveryServiceImplementation;

public class InstantPrinterDiscoveryServiceFactory {

    /**
     * @return a new InstantPrinterDiscoveryService implementation.
     */
    static public InstantPrinterDiscoveryService createServiceInstance(){
               return new PrinterDiscoveryServiceImplementation();
    } 
    
}
