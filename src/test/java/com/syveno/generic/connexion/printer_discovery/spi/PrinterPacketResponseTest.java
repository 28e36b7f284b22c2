/*
 * Decodes answer strings, as if received from one fixed sender, through PrinterPacketResponse into
 * a descriptor. It checks that accepted answers give every field and that each malformed one gives
 * null.
 */
package com.syveno.generic.connexion.printer_discovery.spi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.syveno.generic.connexion.printer_discovery.api.BackChannel;
import com.syveno.generic.connexion.printer_discovery.api.PrinterDescriptor;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;

import org.junit.Test;

/**
 * The decoding of the printers' answers, as the discovery joins it: PrinterPacketResponse then ConcretePrinterDescriptor.
 */
public class PrinterPacketResponseTest
{
	/**
	 * The descriptor's address must come from this sender, since the answer text carries none.
	 */
	private static final InetSocketAddress PRINTER = new InetSocketAddress("127.0.0.5", 515);

	private static PrinterDescriptor decode(String answer)
	{
		// The whole encoded buffer is passed as the received length.
		final byte[] buffer = answer.getBytes(Charset.forName("UTF-8"));
		return new PrinterPacketResponse(PRINTER, buffer, buffer.length).getPrinterDescriptor();
	}

	@Test
	public void aWellFormedAnswerGivesItsDescriptor()
	{
		// The second answer has spaces around names, colons and semicolons, which the decoding
		// must trim.
		for (String answer : new String[] {
				"MANUFACTURER:Oce;MODEL:PlotWave_300;RELEASE:2.1.4;BACKCHANNEL:OCI",
				"MANUFACTURER : Oce; MODEL: PlotWave_300 ;RELEASE :2.1.4;BACKCHANNEL : OCI" })
		{
			final PrinterDescriptor descriptor = decode(answer);
			assertEquals(answer, PRINTER.getAddress(), descriptor.getInetAdress());
			assertEquals(answer, "Oce", descriptor.getManufacturer());
			assertEquals(answer, "PlotWave_300", descriptor.getModel());
			assertEquals(answer, "2.1.4", descriptor.getRelease());
			assertEquals(answer, BackChannel.Oci, descriptor.getBackChannel());
		}
	}

	@Test
	public void aMalformedAnswerGivesNoDescriptor()
	{
		// Each answer breaks one rule: a missing back channel, an extra field, another
		// manufacturer, a hyphen in the model, release 1.x, an unknown back channel, a repeated
		// MODEL key in place of MANUFACTURER, or an empty answer.
		for (String answer : new String[] {
				"MANUFACTURER:Oce;MODEL:PlotWave_300;RELEASE:2.1.4",
				"MANUFACTURER:Oce;MODEL:PlotWave_300;RELEASE:2.1.4;BACKCHANNEL:OCI;SERIAL:42",
				"MANUFACTURER:Canon;MODEL:PlotWave_300;RELEASE:2.1.4;BACKCHANNEL:OCI",
				"MANUFACTURER:Oce;MODEL:PlotWave-300;RELEASE:2.1.4;BACKCHANNEL:OCI",
				"MANUFACTURER:Oce;MODEL:PlotWave_300;RELEASE:1.x;BACKCHANNEL:OCI",
				"MANUFACTURER:Oce;MODEL:PlotWave_300;RELEASE:2.1.4;BACKCHANNEL:USB",
				"MODEL:Oce;MODEL:PlotWave_300;RELEASE:2.1.4;BACKCHANNEL:OCI",
				"" })
		{
			assertNull(answer, decode(answer));
		}
	}
}
