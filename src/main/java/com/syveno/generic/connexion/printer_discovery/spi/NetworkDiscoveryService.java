package com.syveno.generic.connexion.printer_discovery.spi;

import com.syveno.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A network service able to figure out if printers are available on localnet and send
 * PrinterPacketResponse to a concurrent queue.
 * 
 * The implementation is divided into 2 parts: the sender which sends
 * UDP broadcast datagrams and the receiver which fetches the responses
 * from the printers that are available.
 * Then the PrinterPacketResponses are put into a queue which is used
 * by the user to actually filter the responses.
 * 
 */
class NetworkDiscoveryService 
{

	/**
	 * responseDelay is in milliseconds, and zero or negative selects 2000 ms. The pool has two
	 * threads so the sender and receiver run at the same time.
	 */
	NetworkDiscoveryService(int responseDelay, ConcurrentLinkedQueue<PrinterPacketResponse> queue)
	{
		this.initialDelay = responseDelay > 0? responseDelay: DEFAULT_RESPONSE_DELAY; 
		pool = Executors.newFixedThreadPool(2);
		this.queue = queue;
	}

	/** @return true if the sender and receiver tasks are not finished yet. */
	public boolean isRunning()
	{
		return !isCompleted();
	}

	/** @return true if the sender and receiver tasks are finished. */
	public boolean isCompleted()
	{
		return pool.isTerminated();
	}

	/**
	 * Starts the sender and receiver tasks on the pool threads and returns without waiting for them.
	 */
	public void run()
	{
		try 
		{
		    Log.logPhase(this, "run", "Trigger printer discovery service");
			// Sender and receiver share this socket so that replies arrive on the port the
			// requests left from.
			final DatagramSocket socket = new DatagramSocket();
			if (socket.isBound())
			{
				final SenderTask senderTask = new SenderTask(socket);
				final ReceiverTask receiverTask = new ReceiverTask(socket);
				pool.execute(senderTask);
				pool.execute(receiverTask);
				// shutdown lets both queued tasks run to the end. The pool then terminates, which
				// is what turns isCompleted true.
				pool.shutdown();
			}
		}
		catch (IOException e) 
		{
			logger.info("The printer discovery can not bind an UDP socket");
	        Log.logPhase(this, "run", "The printer discovery can not bind an UDP socket");
			if (logger.isLoggable(Level.FINEST)) logger.throwing(getClass().getSimpleName(), "run", e);
		}
	}

	/**
	 * The task that fetches all the printer response(s).
	 */
	private class ReceiverTask implements Runnable
	{
		public ReceiverTask(DatagramSocket socket)
		{
			this.socket = socket;
		}

		@Override
		public void run()
		{
		    
            Log.logPhase(this, "run", "Start printer discovery receiver task");
			if (socket.isBound())
			{
				try
				{
					// let's compute the timeout for the Receiver
					// as each receive has the same one, we need to take into
					// account the spent time.
					final long startTime = System.currentTimeMillis();
					// delay is the time left in the window and is recomputed after each packet, so
					// the whole receive phase lasts about initialDelay. For example, with 2000 ms
					// and a packet at 700 ms, the next timeout is 1300 ms.
					long delay = initialDelay; // safe copy.
					while(delay > 0)
					{
						// A timeout of 0 would mean waiting forever. The loop condition keeps
						// delay positive here.
						socket.setSoTimeout((int) delay);
						// A fresh buffer per packet keeps queued responses from sharing storage.
						// Replies longer than 1024 bytes are truncated.
						final DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
						socket.receive(packet); // waits for a response.
						// recompute the timeout.
						delay = startTime + initialDelay - System.currentTimeMillis();
						final SocketAddress printerAddress = packet.getSocketAddress();
						if (printerAddress != null)
						{
							final InetSocketAddress socketAddress = (InetSocketAddress) printerAddress;
							// getData returns the whole buffer, so the packet length is passed
							// along to bound the decode.
							final PrinterPacketResponse response = new PrinterPacketResponse(socketAddress, packet.getData(), packet.getLength());
							queue.add(response);
						}
					}
				}
				
				catch (SocketTimeoutException ste)
				{
					// The timeout is the normal end of the response window, not an error.
					logger.info("The printer discovery service is completed");
				}
				
				catch (IOException e)
				{
					if (logger.isLoggable(Level.FINEST))
					{
						try
						{
						    Log.logPhase(this, "run", "Stop printer discovery service" + e.getMessage());
						}
						catch(NullPointerException npe)
						{
						    Log.logPhase(this, "run", "Stop printer discovery service");
						}
						logger.throwing(getClass().getSimpleName(), "run", e);
					}
				}
				finally
				{
					// Closing here also ends the socket for the sender task, which shares it.
					socket.close();
				}
			}
			
            Log.logPhase(this, "run", "Finished printer discovery sender task");
		}
		
		private final DatagramSocket socket;
	}

	/**
	 * The task that sends the IPV6 and IPV4 request to detect all the printer that are available on localnet.
	 * Such a task requires native APIs for the concrete layer and may throw SocketException...
	 */
	private class SenderTask implements Runnable
	{
		public SenderTask(DatagramSocket socket)
		{
			this.socket = socket;
		}

		@Override
		public void run()
		{
            Log.logPhase(this, "run", "Start printer discovery sender task");
            
			if (socket.isBound())
			{
				try
				{
					Log.logPhase(this, "run", "Send printer discovery service, IPv6");
					
					// The target defaults to the IPv6 link-local all-nodes group and can be
					// overridden by the system property. Both requests go to port 515.
					final InetAddress ipv6Address = InetAddress.getByName(System.getProperty("printer_discovery.ipv6", "ff02::1"));
					final InetSocketAddress broadcastAddress = new InetSocketAddress(ipv6Address, 515);
					// The string length is used as the byte count, which holds because the request
					// text is ASCII.
					final DatagramPacket packet = new DatagramPacket(ocePrinter.getBytes(Charset.forName("UTF-8")), ocePrinter.length(), broadcastAddress);
					socket.send(packet);
					
					Log.logPhase(this, "run", "Sent printer discovery service, IPv6");
				}
				catch (IOException e)
				{
					logger.info("The printer discovery can not send the request on IPV6 network");
					if (logger.isLoggable(Level.FINEST))
					{
						logger.throwing(getClass().getSimpleName(), "run", e);
					}
				}
			}
			
			// The IPv4 request is still attempted when the IPv6 send failed. Each failure is only
			// logged.
			if (socket.isBound())
			{
				try
				{
					Log.logPhase(this, "run", "Send printer discovery service, IPv4");
					
					final InetAddress ipv4Address = InetAddress.getByName(System.getProperty("printer_discovery.ipv4", "255.255.255.255"));
					final InetSocketAddress broadcastAddress = new InetSocketAddress(ipv4Address, 515);
					final DatagramPacket packet = new DatagramPacket(ocePrinter.getBytes(Charset.forName("UTF-8")), ocePrinter.length(), broadcastAddress);
					socket.send(packet);
					
					Log.logPhase(this, "run", "Sent printer discovery service, IPv4");
				}
				catch(IOException e)
				{
					logger.info("The printer discovery can not send the request on IPV4 network");
					if (logger.isLoggable(Level.FINEST))
					{
						logger.throwing(getClass().getSimpleName(), "run", e);
					}
				}
			}
			
			Log.logPhase(this, "run", "Finished printer discovery sender task");
		}
		
		private final DatagramSocket socket;
	}
	
	private final ExecutorService pool;
	private final ConcurrentLinkedQueue<PrinterPacketResponse> queue;
	private final long initialDelay;
	
	private static final long DEFAULT_RESPONSE_DELAY = 2000; // 2 seconds
	private static final Logger logger = Log.Trace;
	private static final String ocePrinter = "OCEPRINTER";

}
