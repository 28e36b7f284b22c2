/*
 * Runs the discovery end to end against processes started once for the class: a DNS server that
 * answers reverse lookups from a hosts file, and four printer stubs on loopback addresses, one of
 * them reporting release "1.x". Each test drives the discovery, either through the API or through
 * the command-line main, and polls until it completes. It then compares the sorted printers with
 * the three well-formed ones, so the printer with the bad release must be left out. All processes
 * are destroyed after the last test.
 */
package com.syveno.generic.connexion.printer_discovery.spi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.syveno.generic.connexion.printer_discovery.api.InstantPrinterDiscoveryService;
import com.syveno.generic.connexion.printer_discovery.api.InstantPrinterDiscoveryServiceFactory;
import com.syveno.generic.connexion.printer_discovery.api.PrinterDescriptor;
import com.syveno.generic.connexion.printer_discovery.api.PrinterDiscoveryMonitor;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The discovery jobs, against the stand-ins of stubs/ (three printers, one with a bad release, and dnsmasq for
 * the reverse lookups); surefire points the requests and the lookups at this machine.
 */
public class PrinterDiscoveryTest
{
	/**
	 * Each process is recorded here before start waits for its ready line, so stopStandIns
	 * destroys it even when that line never comes.
	 */
	private static final List<Process> standIns = new ArrayList<Process>();
	/**
	 * With (?s), .* also matches line breaks, so the pattern needs the starting text, one or more
	 * dots, the completed text right after them, then at least three more newline-terminated
	 * lines; matches() makes it cover the whole output.
	 */
	private static final String PRINTED = "(?s)The service is starting\\.+The service is completed\n.*\n.*\n.*\n";

	/**
	 * Each process must print its ready text before the next one starts, so no test sends a
	 * request before every stub listens.
	 */
	@BeforeClass
	public static void startStandIns() throws IOException
	{
		final String java = java();
		start("read stubs/printers.hosts", "dnsmasq", "-d", "-k", "--port=5353", "--listen-address=127.0.0.1", "--bind-interfaces",
				"--no-resolv", "--no-hosts", "--addn-hosts=stubs/printers.hosts");
		// Each printer stub runs as a single-file source program with an address, a model, a
		// release and a back channel.
		start("listening", java, "stubs/OcePrinter.java", "127.0.0.2", "PlotWave_300", "2.1.4", "OCI");
		start("listening", java, "stubs/OcePrinter.java", "127.0.0.3", "ColorWave_550", "1.0", "WAVE");
		start("listening", java, "stubs/OcePrinter.java", "::1", "PlotWave_300", "2.1.4", "OCI");
		// Release "1.x" is why the tests expect no printer at 127.0.0.4.
		start("listening", java, "stubs/OcePrinter.java", "127.0.0.4", "Broken_1", "1.x", "OCI");
	}

	/**
	 * Uses the launcher of the JVM running the tests, so the child processes run on the same
	 * runtime.
	 */
	private static String java()
	{
		return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
	}

	@AfterClass
	public static void stopStandIns()
	{
		for (Process standIn : standIns) standIn.destroy();
	}

	/** Starts a stand-in and waits for the line that tells it is ready. */
	private static void start(String readyLine, String... command) throws IOException
	{
		// Merging stderr into stdout lets the ready text be found whichever stream carries it, and
		// the loop reads that single stream.
		final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		standIns.add(process);
		final BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line;
		do
		{
			line = output.readLine();
			// readLine returns null at end of stream, which means the process exited or closed its
			// output before printing the ready text.
			if (line == null) throw new IOException(Arrays.toString(command) + " stopped before it was ready");
		}
		while (!line.contains(readyLine));
	}

	private static void waitForCompletion(PrinterDiscoveryMonitor monitor) throws InterruptedException
	{
		// Polls every 100 ms, up to 100 times (about 10 seconds), then fails if the job still has
		// not completed.
		for (int i = 0; i < 100 && !monitor.isCompleted(); i++) Thread.sleep(100);
		assertTrue(monitor.isCompleted());
	}

	@Test
	public void theApiFindsTheGoodPrintersAndNamesThem() throws InterruptedException
	{
		final PrinterDiscoveryMonitor monitor = InstantPrinterDiscoveryServiceFactory.createServiceInstance().discover();
		// Requires the job to be still running when discover returns.
		assertTrue(monitor.isRunning());
		assertFalse(monitor.isCompleted());
		waitForCompletion(monitor);
		assertFalse(monitor.isRunning());

		final List<String> found = new ArrayList<String>();
		for (PrinterDescriptor d : monitor.getPrinterDescriptors())
		{
			found.add(d.getInetAdress().getHostAddress() + " " + d.getManufacturer() + " " + d.getModel() + " "
					+ d.getRelease() + " " + d.getBackChannel() + " | " + d);
		}
		Collections.sort(found);
		assertEquals(Arrays.asList(
				"0:0:0:0:0:0:0:1 Oce PlotWave_300 2.1.4 Oci | plotter6.print.lab (0:0:0:0:0:0:0:1) - PlotWave_300",
				"127.0.0.2 Oce PlotWave_300 2.1.4 Oci | plotter.print.lab (127.0.0.2) - PlotWave_300",
				"127.0.0.3 Oce ColorWave_550 1.0 Wave | 127.0.0.3 - ColorWave_550"), found);
	}

	@Test
	public void aRunningDiscoveryIsSharedAndACompletedOneIsRenewed() throws InterruptedException
	{
		final InstantPrinterDiscoveryService service = InstantPrinterDiscoveryServiceFactory.createServiceInstance();
		final PrinterDiscoveryMonitor first = service.discover();
		// A discover call made while a job runs returns that job's monitor; once the job
		// completes, discover starts a new one.
		assertSame(first, service.discover());
		waitForCompletion(first);
		final PrinterDiscoveryMonitor second = service.discover();
		assertNotSame(first, second);
		waitForCompletion(second);
	}

	@Test
	public void theCommandLinePrintsTheGoodPrinters() throws InterruptedException
	{
		final PrintStream console = System.out;
		final ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// System.out is swapped for the whole JVM and restored in finally, even when main or the
		// wait throws.
		System.setOut(new PrintStream(captured, true));
		try
		{
			PrinterDiscoveryServiceImplementation.main(new String[0]);
			// Keeps polling, up to about 10 seconds, until the captured text matches the whole
			// expected output.
			for (int i = 0; i < 100 && !captured.toString().matches(PRINTED); i++) Thread.sleep(100);
		}
		finally
		{
			System.setOut(console);
		}
		assertPrintsTheGoodPrinters(captured.toString());
	}

	@Test
	public void theCommandLineNamesThePrintersWhenTheLocalHostIsUnknown() throws IOException, InterruptedException
	{
		// this machine's name is not in the stand-ins' hosts file, so the local host can't be resolved
		final Process process = new ProcessBuilder(java(), "-cp", "target/classes", "-Djdk.net.hosts.file=stubs/printers.hosts",
				"-Dprinter_discovery.ipv4=" + System.getProperty("printer_discovery.ipv4"),
				"-Dprinter_discovery.ipv6=" + System.getProperty("printer_discovery.ipv6"),
				"-Djava.naming.provider.url=" + System.getProperty("java.naming.provider.url"),
				PrinterDiscoveryServiceImplementation.class.getName())
				.redirectError(new File("target/local-host-unknown.log")).start();
		// stdout is read to end of stream before waitFor, so the child cannot block on a full
		// pipe; stderr goes to a log file.
		final ByteArrayOutputStream output = new ByteArrayOutputStream();
		final byte[] buffer = new byte[1024];
		for (int n; (n = process.getInputStream().read(buffer)) != -1;) output.write(buffer, 0, n);
		process.waitFor();
		assertPrintsTheGoodPrinters(output.toString());
	}

	private static void assertPrintsTheGoodPrinters(String output)
	{
		assertTrue(output, output.matches(PRINTED));
		// Drops the first line, which holds the starting and completed texts, and keeps one
		// printer per line; split drops the trailing empty string, so three entries remain.
		final List<String> printers = new ArrayList<String>(Arrays.asList(output.substring(output.indexOf('\n') + 1).split("\n")));
		Collections.sort(printers);
		assertEquals(Arrays.asList(
				"127.0.0.3 - ColorWave_550",
				"plotter.print.lab (127.0.0.2) - PlotWave_300",
				"plotter6.print.lab (0:0:0:0:0:0:0:1) - PlotWave_300"), printers);
	}
}
