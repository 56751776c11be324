package io.toro.martini.tomcat;

import com.google.common.annotations.VisibleForTesting;
import com.toro.licensing.License;
import com.toro.licensing.exception.InvalidLicenseException;

import io.toro.martini.aspect.interceptor.license.impl.AbstractLicenseInterceptor;
import io.toro.martini.exception.license.ToroLicenseException;

import java.util.Map;
import java.util.Optional;

import org.aspectj.lang.JoinPoint;

/**
 * Interceptor for Tomcat Connector max threads value set by configuration and License property "tomcatConnectorMaxThread".
 */
final class LicenseTomcatConnectorMaxThreadInterceptor extends AbstractLicenseInterceptor {

	private static final String KEY = "maxThreads";
	
	private static final String KEY_LICENSE = "tomcatConnectorMaxThread";

	@Override
	public Object before(JoinPoint joinPoint) throws Throwable {
		// Not to be implemented
		return null;
	}

	@Override
	public Object after(JoinPoint joinPoint) throws Throwable {
		// Not to be implemented
		return null;
	}

	@Override
	public Object postProcessReturnValue(JoinPoint jp, Object retValue) throws Throwable {
		// With no license or a null result, the configuration map is returned unchanged.
		Optional<License> licenseOpt = this.safeGetLicense();
		
		if (!licenseOpt.isPresent() || retValue == null) {
			return retValue;
		}
		
		return updateValue(retValue, licenseOpt.get());
	}

	/**
	 * Returns Map updated with a value of maxThreads based on License and configuration.
	 */
	@VisibleForTesting
	static Map<String, Object> updateValue(Object retValue, License license) {
		if (retValue == null) {
			return null;
		}
		
		if (!(retValue instanceof Map)) {
			throw new AssertionError("Object [" + retValue.getClass() + "] expected to be Map");
		}
		
		@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>) retValue;
				
		Object obj = map.get(KEY);
		
		// -1 marks "no configured value", which getValue treats as ignored.
		int intVal = -1;
		boolean error = false;
		if (obj != null) {
			try {
				// A non-String value here throws ClassCastException, which is not caught.
				intVal = Integer.valueOf((String) obj);
			}
			catch (NumberFormatException e) {
				// On an unparsable value, the map is returned untouched and the license is not
				// consulted.
				error = true;
			}
		}
		
		// Make sure configuration contains valid value
		if (!error) {
			int licenseVal = getValueFromLicense(license);
			// For example, license 200 and config 500 give 200. A missing license value (-1) with
			// config 150 gives 150. Both missing give -1, and nothing is written.
			int value = getValue(licenseVal, intVal);
			
			if (value > 0) {
				// The value is stored as an Integer and replaces the original String.
				map.put(KEY, value);
			}
		}
		
		return map;
	}
	
	/**
	 * Returns lower of two given values, a value of zero or less is considered as 'ignored'.
	 */
	@VisibleForTesting
	static int getValue(int val1, int val2) {
		// If both values are 0 or less, val2 is returned.
		if (val1 <= 0) {
			return val2;
		}
		
		if (val2 <= 0) {
			return val1;
		}
		
		return (val1 < val2) ? val1 : val2;
	}
	
	/**
	 * Returns value of property 'tomcatConnectorMaxThread' in {@link License} object.
	 */
	@VisibleForTesting
	static int getValueFromLicense(License license) {
		if (license == null) {
			throw new ToroLicenseException("License not found"); // this should never happen
		}
		
		String value = license.getProperties().getProperty(KEY_LICENSE);
		
		// A missing license property means the license sets no limit.
		if (value == null) {
			return -1;
		}
		
		return convert(value);
	}
	
	/**
	 * Converts string containing integer value into int.
	 */
	@VisibleForTesting
	static int convert(String value) {
		try {
			return Integer.valueOf(value);
		}
		catch (NumberFormatException e) {
			// A malformed license value fails the whole call instead of being ignored.
			throw new InvalidLicenseException("License '" + KEY_LICENSE + "' contains invalid value [" + value + "]");
		}
	}
}
