package com.syveno.generic.connexion.printer_discovery.spi;

import com.syveno.generic.connexion.printer_discovery.api.PrinterDescriptor;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;

/**
 * Holds one raw datagram. Decoding is deferred until the monitor reads the queue.
 */
class PrinterPacketResponse
{
	public PrinterPacketResponse(InetSocketAddress socketAddress, byte[] buffer, int length)
	{
		this.socketAddress = socketAddress;
		this.buffer = buffer;
		this.length = length;
	}

	public InetSocketAddress getSocketAddress()
	{
		return socketAddress;
	}

	/**
	 * Decode method that post-process the response and return some data needed by the user.
	 * @return the decoded data; may be null.
	 */
	public PrinterDescriptor getPrinterDescriptor()
	{
		final PrinterDescriptor descriptor;
		if (buffer != null && length > 0)
		{
			// Only the first length bytes are decoded as UTF-8, and the rest of the receive buffer
			// is ignored.
			final String data = new String(buffer, 0, length, Charset.forName("UTF-8"));
			descriptor = ConcretePrinterDescriptor.decode(socketAddress, data);
		}
		else
		{
			descriptor = null;
		}
		return descriptor;
	}
	
	private final InetSocketAddress socketAddress;
	private final byte[] buffer;
	private final int length;

}
