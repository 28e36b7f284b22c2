/*
 * Describes a printer known only by an IP or host string. That string serves as both host name and
 * display text, and every other descriptor field reports null.
 */
package com.syveno.generic.connexion.printer_discovery.spi;

import com.syveno.generic.connexion.printer_discovery.api.BackChannel;
import com.syveno.generic.connexion.printer_discovery.api.PrinterDescriptor;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class IpPrinterDescriptor implements PrinterDescriptor {

    private String ip;

    public IpPrinterDescriptor(String ip) { this.ip = ip;}

    @Override
    public InetAddress getInetAdress() {
        try {
            // Resolves the stored string again on each call; an unresolvable name is printed to
            // stderr and yields null rather than an exception.
            return InetAddress.getByName(ip);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String getModel() {
        return null;
    }

    @Override
    public String getRelease() {
        return null;
    }

    @Override
    public BackChannel getBackChannel() {
        return null;
    }

    @Override
    public String getManufacturer() {
        return null;
    }

    @Override
    public String getHostName() {
        return ip;
    }

    @Override
    public String toString() {
        return ip;
    }
}
