/*
 * Runs a UDP printer discovery and exposes it through a monitor. Creating a ServiceMonitor starts
 * a NetworkDiscoveryService that fills the monitor's own queue. getPrinterDescriptors drains that
 * queue into a growing list, decoding each packet and dropping those that decode to null. discover
 * hands back the current monitor until it has completed, and only then builds a new one. The main
 * method polls a monitor until it completes and prints what was found.
 */
package com.syveno.generic.connexion.printer_discovery.spi;

import com.syveno.generic.connexion.printer_discovery.api.InstantPrinterDiscoveryService;
import com.syveno.generic.connexion.printer_discovery.api.PrinterDescriptor;
import com.syveno.generic.connexion.printer_discovery.api.PrinterDiscoveryMonitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A concrete implementation of the Just Instant Printer Discovery Service.
 * <p>
 * This implementation is based on the UDP protocol and uses the ff02::1 IPV6 address
 * and the IPV4 broadcast address to send broadcast datagrams.
 * 
 */
public class PrinterDiscoveryServiceImplementation implements InstantPrinterDiscoveryService
{
	static public void main(String[] args)
	{
		final PrinterDiscoveryServiceImplementation svc = new PrinterDiscoveryServiceImplementation();
		final PrinterDiscoveryMonitor monitor = svc.discover();
		System.out.print("The service is starting");
		final Timer timer = new Timer();
		final TimerTask task = new TimerTask()
		{
			@Override
			public void run()
			{
				if (monitor.isCompleted())
				{
					System.out.println("The service is completed");
					for (PrinterDescriptor d : monitor.getPrinterDescriptors()) System.out.println(d);
					timer.cancel();
				}
				else
				{
					System.out.print(".");
				}
			}
		};
		// Polls every 500 ms, starting after 500 ms; the timer is cancelled once the pool has
		// terminated, which follows the default 2-second receive window.
		timer.scheduleAtFixedRate(task, 500, 500);
	}
	
	@Override
	public PrinterDiscoveryMonitor discover()
	{
		return createMonitor();
	}
	
	private PrinterDiscoveryMonitor monitor = null;
	
	/** Reuses the current monitor while its discovery is running, otherwise starts a new one. */
	private PrinterDiscoveryMonitor createMonitor()
	{
		// Double-checked: the outer test skips the lock while a monitor is still running, and the
		// inner test stops two threads that both saw a completed monitor from starting two
		// discoveries.
		if (monitor == null || monitor.isCompleted())
		{
			synchronized (getClass())
			{
				if (monitor == null || monitor.isCompleted())
				{
					monitor = new ServiceMonitor();
				}
			}
		}
		return monitor;
	}
	
	private class ServiceMonitor implements PrinterDiscoveryMonitor
	{
		
		ServiceMonitor()
		{
			descriptors = new ArrayList<PrinterDescriptor>();
			// Passing -1 selects the default 2-second response delay; run returns at once and
			// leaves both tasks working on the pool threads.
			service = new NetworkDiscoveryService(-1, queue);
			service.run();
		}
		
		@Override
		public PrinterDescriptor[] getPrinterDescriptors()
		{
			if (!queue.isEmpty()) updateList();
			return descriptors.toArray(new PrinterDescriptor[descriptors.size()]);
		}

		@Override
		public boolean isRunning()
		{
			return service.isRunning();
		}

		@Override
		public boolean isCompleted()
		{
			return service.isCompleted();
		}

		private void updateList()
		{
			while(!queue.isEmpty())
			{
				final PrinterPacketResponse response = queue.poll();
				if (response != null)
				{
					final PrinterDescriptor descriptor = response.getPrinterDescriptor();
					if (descriptor != null) descriptors.add(descriptor);
				}
			}
		}
		
		private final List<PrinterDescriptor> descriptors;
		private final ConcurrentLinkedQueue<PrinterPacketResponse> queue = new ConcurrentLinkedQueue<PrinterPacketResponse>();
		private final NetworkDiscoveryService service;
	}
}
