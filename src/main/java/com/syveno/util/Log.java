package com.syveno.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The trace of the project: a java.util.logging logger and the logging of the phases of a method.
 */
public class Log
{
	/** the project's logger */
	public static final Logger Trace = Logger.getLogger("com.syveno");

	/**
	 * Writes one phase of a method to the trace, at the FINE level.
	 * @param source the object that logs, or its class for a static method
	 * @param method the name of the method
	 * @param message the phase
	 */
	public static void logPhase(Object source, String method, String message)
	{
		// A static method passes its class, which is used as is, since getClass() on it would give
		// java.lang.Class; a null source throws NullPointerException.
		final Class<?> sourceClass = source instanceof Class ? (Class<?>) source : source.getClass();
		Trace.log(Level.FINE, sourceClass.getSimpleName() + "." + method + ": " + message);
	}
}
