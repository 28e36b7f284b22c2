package com.syveno.generic.connexion.printer_discovery.spi;

import com.syveno.generic.connexion.printer_discovery.api.BackChannel;
import com.syveno.generic.connexion.printer_discovery.api.PrinterDescriptor;
import com.syveno.util.Log;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * This class implements the PrinterDescriptor interface and is able to decode a printer response.
 * 
 */
class ConcretePrinterDescriptor implements PrinterDescriptor
{

	/**
	 * A field is one upper-case key, a colon and a value made of letters, digits, underscores and
	 * dots, with spaces allowed around each part. For example " MODEL : X1.2 " matches, while
	 * "model:X1" or "MODEL:X 1" does not.
	 */
	private static final Pattern FIELD_PATTERN = Pattern.compile("\\p{Space}*\\p{Upper}+\\p{Space}*:\\p{Space}*[\\p{Alnum}_\\.]+\\p{Space}*");
	private static final Pattern MODEL_PATTERN = Pattern.compile("[\\p{Alnum}_\\.]+");
	/**
	 * A release is digits and dots only, e.g. "1.2.3" or "1.2.". Any letter rejects it.
	 */
	private static final Pattern RELEASE_PATTERN = Pattern.compile("([\\p{Digit}\\.]+\\.?)+");
	private static final String DOT = ".";
    /**
     * Local canonical host name, looked up once and then reused by every descriptor.
     */
    private static String localFQDN = null;
	
	/**
	 * Decoding of a printer response.
	 * @param peerAddress null not expected
	 * @param content may be null
	 * @return a descriptor (could be null as the response may be invalid)
	 */
	static public PrinterDescriptor decode(InetSocketAddress peerAddress, String content)
	{
		final PrinterDescriptor printerDescriptor;

		if (peerAddress != null && content != null)
		{
			// The response must hold exactly four semicolon-separated fields in the order
			// manufacturer, model, release, backchannel. split drops trailing empty strings, so
			// "a;b;c;d;" still counts as four.
			final String[] fields = content.split(";");
			if (fields.length == 4)
			{
				final InetAddress inetAddress = peerAddress.getAddress();
				final String manufacturer = decodeManufacturer(fields[0]);
				final String model = decodeModel(fields[1]);
				final String release = decodeRelease(fields[2]);
				final BackChannel backChannel = decodeBackChannel(fields[3]);
				
				// One field failing to decode rejects the whole response, so a device that does
				// not report manufacturer Oce yields null.
				if (inetAddress != null &&
						manufacturer != null &&
						model != null &&
						release != null &&
						backChannel != null)
				{
					printerDescriptor = new ConcretePrinterDescriptor(
							inetAddress,
							manufacturer,
							model,
							release,
							backChannel);
				}
				else
				{
					printerDescriptor = null;
				}
			}
			else
			{
				printerDescriptor = null;
			}
		}
		else
		{
			printerDescriptor = null;
		}
		return printerDescriptor;
	}

	/**
	 * Tries to extract the name of the manufacturer from the field given string.
	 * @param field may be null.
	 * @return null if the field does not contain the string MANUFACTURER or the value is not Oce.
	 */
	static protected String decodeManufacturer(String field)
	{
		final String[] values = getFieldValues(field);
		final String value;
		if (values != null && values.length == 2)
		{
			// Only the exact value "Oce" is accepted, and the comparison is case-sensitive.
			if ("MANUFACTURER".equals(values[0]) && "Oce".equals(values[1]))
			{
				value = values[1];
			}
			else
			{
				value = null;
			}
		}
		else
		{
			value = null;
		}
		return value;
	}

	/**
	 * Tries to extract a model from the field given string.
	 * The model is fixed when the field contains the string MODEL
	 * 	- the model doesn't need to be recognized
	 *  - the model just need to be a valid string: any digit, any alpha-numeric character, dots and underscores.
	 * @param field may be null.
	 * @return null if the field does not contain the expected string or no value may be extracted.
	 */
	static protected String decodeModel(String field)
	{
		final String[] values = getFieldValues(field);
		final String value;
		if (values != null && values.length == 2)
		{
			final Matcher matcher = MODEL_PATTERN.matcher(values[1]);
			// The key is compared after trimming and is case-sensitive, so "Model" is rejected.
			if ("MODEL".equals(values[0]) && matcher.matches())
			{
				value = values[1];
			}
			else
			{
				value = null;
			}
		}
		else
		{
			value = null;
		}
		return value;
	}

	/**
	 * Tries to extract a release from the field given string.
	 * The release is fixed when the field contains the string RELEASE
	 * 	- the release must match a group of digits separated by dots (for version matching).
	 * @param field may be null.
	 * @return null if the field does not contain the string or no value may be extracted.
	 */
	static protected String decodeRelease(String field)
	{
		final String[] values = getFieldValues(field);
		final String value;
		if (values != null && values.length == 2)
		{
			final Matcher matcher = RELEASE_PATTERN.matcher(values[1]);
			if ("RELEASE".equals(values[0]) && matcher.matches())
			{
				value = values[1];
			}
			else
			{
				value = null;
			}
		}
		else
		{
			value = null;
		}
		return value;
	}

	/**
	 * Tries to extract the backchannel from the given string
	 * 	- when it contains the string BACKCHANNEL.
	 * @param field may be null.
	 * @return null when the expected string is not found.
	 */
	static protected BackChannel decodeBackChannel(String field)
	{
		final String[] values = getFieldValues(field);
		BackChannel value;
		if (values != null && values.length == 2)
		{
			// The value is converted before the key is checked, and a wrong key then discards it.
			// Because of contains, "OCI_X" still gives Oci.
			value = BackChannel.convertFromString(values[1]);
			if (!"BACKCHANNEL".equals(values[0]))
			{
				value = null;
			}
		}
		else
		{
			value = null;
		}
		return value;
	}

	/**
	 * Extract the 2 parts of the given string and return an array containing the extraction.
	 * When the field is invalid then null is returned (@see FIELD_PATTERN).
	 * @param field may be null
	 * @return a 2-element array; or null if the passed argument is invalid (the result does not contain null elments)
	 */
	static protected String[] getFieldValues(String field)
	{
		final String[] values;
		if (field != null)
		{
			final Matcher matcher = FIELD_PATTERN.matcher(field);
			if (matcher.matches())
			{
				// After a match there is exactly one colon, since neither key nor value may
				// contain one. At least one letter precedes it, so the index is always positive
				// here.
				final int index = field.indexOf(':');
				if (index > 0)
				{
					final String keyField = field.substring(0, index);
					final String valueField = field.substring(index+1);
					if (keyField != null && valueField != null)
					{
						values = new String[]{
								keyField.trim(),
								valueField.trim()
						};
					}
					else
					{
						values = null;
					}
				}
				else
				{
					values = null;
				}
			}
			else
			{
				values = null;
			}
		}
		else
		{
			values = null;
		}
		return values;
	}

	/**
	 * Preferred constructor.
	 * @param inetAddress
	 * @param manufacturer
	 * @param model
	 * @param release
	 * @param backChannel
	 */
	protected ConcretePrinterDescriptor(
			InetAddress inetAddress,
			String manufacturer,
			String model,
			String release,
			BackChannel backChannel)
	{
		this.inetAddress = inetAddress;
		this.manufacturer = manufacturer;
		this.model = model;
		this.release = release;
		this.backChannel = backChannel;
		// Building a descriptor performs a reverse DNS lookup, so decoding a response can block on
		// the network.
		this.hostname = getDisplayedDeviceHostName(inetAddress);
	}

	@Override
	public InetAddress getInetAdress()
	{
		return inetAddress;
	}

	@Override
	public BackChannel getBackChannel()
	{
		return backChannel;
	}

	@Override
	public String getModel()
	{
		return model;
	}

	@Override
	public String getRelease()
	{
		return release;
	}

	@Override
	public String getManufacturer()
	{
		return manufacturer;
	}

    /**
     * @return "hostname (IP) - model" when a host name differing from the IP address is known, otherwise "IP - model"
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // When the displayed name is just the IP text, the IP is shown only once.
        if (!hostname.trim().equalsIgnoreCase(inetAddress.getHostAddress().trim())) {
            sb.append(hostname).append(" (").append(inetAddress.getHostAddress()).append(") - ");
        }
        else{
            sb.append(inetAddress.getHostAddress()).append(" - ");
        }
        sb.append(model);
        return sb.toString();
    }
	
	@Override
    public String getHostName() {
        return hostname;
    }

	private final InetAddress inetAddress;
	private final String manufacturer;
	private final String model;
	private final String release;
	private final BackChannel backChannel;
	private final String hostname;
	
    /**
     * Decorates the host name to make it more easily understandable for the end user. When the device is on the same
     * domain as the local computer, only its host name is returned; on a different domain, its fully qualified domain
     * name is returned. When no reverse DNS entry exists, the IP address is returned.
     *
     * @param deviceAddress the IP address of the OCE printer
     * @return the name to display for the device
     */
	public static final String getDisplayedDeviceHostName(final InetAddress deviceAddress) {

        // It's better to use the DNS name of the device by default (if existing) than the IP address as it is more meaningful for the user to identify the
        // device (eg. a UPD address like fe80::3639:f6b7:8108:1f11 does not mean anything to the user so it's better to not see the IPV6 address)
        String displayedDeviceHostName = null;

        Log.logPhase(ConcretePrinterDescriptor.class, "getDisplayedDeviceHostName", "Start get hostname for device: " + deviceAddress);

        try {

            // Get the host (and network domain) name that is returned by the DNS for the device
            final String deviceFullyQualifiedDomainName = getFQDNViaReverseDNSLookup(deviceAddress);

            // Equality means the reverse lookup found no name. The IP is shown as is and the local
            // host lookup is skipped.
            if (deviceFullyQualifiedDomainName.equals(deviceAddress.getHostAddress())) {
                return deviceFullyQualifiedDomainName;
            }

            // Get the host name and network domain name of the local computer needed to compare with the printer ones

            if(localFQDN == null) {
                // Get the IP address of the local host
                final InetAddress localAddress = InetAddress.getLocalHost();
                // Find the host and domain name of the local computer
                localFQDN = localAddress.getCanonicalHostName();
            }

            // The domain is everything from the first dot inclusive. With local "pc.example.org"
            // and device "prn.example.org", the domains match and "prn" is shown. With device
            // "prn.other.org", the full name is shown.
            int domainIndex = localFQDN.indexOf(DOT);
            if (domainIndex != -1) {
                final String localDomain = localFQDN.substring(domainIndex);
                domainIndex = deviceFullyQualifiedDomainName.indexOf(DOT);
                if (domainIndex != -1) {
                    final String deviceDomain = deviceFullyQualifiedDomainName.substring(domainIndex);
                    if (!localDomain.equalsIgnoreCase(deviceDomain)) {
                        displayedDeviceHostName = deviceFullyQualifiedDomainName;
                    } else {
                        displayedDeviceHostName = deviceFullyQualifiedDomainName.substring(0, domainIndex);
                    }
                }
            }

            // If the device has no DNS entry, assign the IP adress to the host name
            if (displayedDeviceHostName == null) {
                // The name is empty only when the PTR value was a bare dot. Otherwise the
                // looked-up name, or the IP it fell back to, is kept.
                if (deviceFullyQualifiedDomainName.trim().isEmpty()) {
                    displayedDeviceHostName = deviceAddress.getHostAddress();
                } else {
                    displayedDeviceHostName = deviceFullyQualifiedDomainName;
                }
            }
        } catch (UnknownHostException ex) {
            final String msg = "Can't get the host name of the device " + deviceAddress + " - " + ex.getMessage();
            Log.logPhase(ConcretePrinterDescriptor.class, "loadDefaultDisplayedDeviceHostName", msg);
            // The local domain is unknown, so the fully qualified domain name of the device is returned
            displayedDeviceHostName = getFQDNViaReverseDNSLookup(deviceAddress);
        }
        return displayedDeviceHostName;
    }


    /**
     * Returns the PTR name without its trailing dot, or the IP text when the lookup fails or finds
     * no record. When several PTR values exist, the last one read wins.
     */
    private static String getFQDNViaReverseDNSLookup(final InetAddress deviceAddress) {
        String deviceFullyQualifiedDomainName = deviceAddress.getHostAddress();

        Log.logPhase(ConcretePrinterDescriptor.class, "getFQDNViaReverseDNSLookup", "Start reverse DNS lookup for: " + deviceAddress);

        try {

            final Hashtable<String, String> environment = new Hashtable<String, String>();
            // Selects the JNDI DNS service provider, so the attribute query below is sent as a DNS
            // PTR query.
            environment.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");

            final DirContext ctx = new InitialDirContext(environment);

            final String ip = deviceAddress.getHostAddress();

            final String reverseIp = getReverseIp(ip);

            Log.logPhase(ConcretePrinterDescriptor.class, "getFQDNViaReverseDNSLookup", "Reverse ip: " + reverseIp);

            final Attributes attrs = ctx.getAttributes(reverseIp, new String[] { "PTR" });

            final NamingEnumeration<? extends Attribute> ae = attrs.getAll();

            while (ae.hasMoreElements()) {

                final Attribute attr = ae.next();

                final NamingEnumeration<?> vals = attr.getAll();

                while (vals.hasMoreElements()) {

                    final String element = vals.nextElement().toString();

                    // drop the trailing dot of the PTR record
                    deviceFullyQualifiedDomainName = element.substring(0, element.length() - 1);

                }

            }

            ctx.close();

        } catch (final Exception e) {
            // DNS entry may not exist for the device
            Log.Trace.info("NO reverse DNS entry is configured for " + deviceAddress.getHostAddress() );
            Log.logPhase(ConcretePrinterDescriptor.class, "getFQDNViaReverseDNSLookup", "No reverse DNS is configured for : " + deviceAddress.getHostAddress());
        }

        Log.logPhase(ConcretePrinterDescriptor.class, "getFQDNViaReverseDNSLookup", "Device fully qualified domain name: " + deviceFullyQualifiedDomainName);

        return deviceFullyQualifiedDomainName;

    }


    private static String getReverseIp(final String ip) {

        String[] groups = ip.split("\\.");
        if (groups.length > 1) {
            return getReverseIPV4Ip(groups);
        }

        groups = ip.split("\\:");
        if (groups.length > 1) { // ipv6
            return getReverseIPV6Ip(groups);
        }

        return "";
    }

    private static String getReverseIPV4Ip(final String[] groups) {
        String revIp = "";

        for (int i = groups.length - 1; i >= 0; i--) {
            revIp += groups[i];
            revIp += ".";
        }
        revIp += "in-addr.arpa";
        return revIp;
    }

    /**
     * Each group is emitted nibble by nibble from the last character backwards, then zero-padded.
     * For example the group "db8" becomes "8.b.d.0.", matching the reversed form of 0db8.
     */
    private static String getReverseIPV6Ip(final String[] groups) {
        final int ipLen = groups.length;
        String revIp = "";
        for (int i = ipLen - 1; i >= 0; i--) {
            int grLen = groups[i].length();
            for (int j = grLen - 1; j >= 0; j--) {
                revIp += groups[i].charAt(j);
                revIp += ".";
            }
            // pad each group to 4 nibbles
            for (int j = grLen; j < 4; j++)
                revIp += "0.";
        }
        revIp += "ip6.arpa";

        return revIp;
    }
}
