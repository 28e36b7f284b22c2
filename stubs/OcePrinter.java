/*
 * A stand-in for an Océ printer (a device), to run and test the discovery on this machine.
 * It listens on UDP port 515 and answers each discovery request "OCEPRINTER", to its sender and from ADDRESS,
 * with "MANUFACTURER:Oce;MODEL:<MODEL>;RELEASE:<RELEASE>;BACKCHANNEL:<BACKCHANNEL>"; it ignores anything else.
 * An IPv4 stand-in listens on 0.0.0.0:515, shared with the other stand-ins so that each hears the broadcast;
 * an IPv6 one on ADDRESS:515.
 *
 * Started (as root) as: java stubs/OcePrinter.java ADDRESS MODEL RELEASE BACKCHANNEL
 */

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.StandardProtocolFamily;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.charset.StandardCharsets;

public class OcePrinter
{
	public static void main(String[] args) throws Exception
	{
		final InetAddress address = InetAddress.getByName(args[0]);
		final byte[] answer = ("MANUFACTURER:Oce;MODEL:" + args[1] + ";RELEASE:" + args[2] + ";BACKCHANNEL:" + args[3]).getBytes(StandardCharsets.UTF_8);
		final DatagramChannel listener;
		final DatagramChannel responder;
		if (address instanceof Inet4Address)
		{
			listener = DatagramChannel.open(StandardProtocolFamily.INET);
			listener.setOption(StandardSocketOptions.SO_REUSEADDR, true);
			listener.bind(new InetSocketAddress(515));
			responder = DatagramChannel.open(StandardProtocolFamily.INET).bind(new InetSocketAddress(address, 0));
		}
		else
		{
			listener = DatagramChannel.open(StandardProtocolFamily.INET6).bind(new InetSocketAddress(address, 515));
			responder = listener;
		}
		System.out.println("Oce printer stand-in " + args[1] + " listening for " + args[0] + " on port 515");
		final ByteBuffer request = ByteBuffer.allocate(1024);
		while (true)
		{
			request.clear();
			final SocketAddress sender = listener.receive(request);
			request.flip();
			if ("OCEPRINTER".equals(StandardCharsets.UTF_8.decode(request).toString()))
			{
				responder.send(ByteBuffer.wrap(answer), sender);
			}
		}
	}
}
