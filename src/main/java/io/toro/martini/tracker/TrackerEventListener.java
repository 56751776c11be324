/*
 * Fills in server and request details on each newly created tracker. When the event source is an
 * HttpServletRequest, it stores the remote address, then runs a GeoIP city lookup and stores the
 * city name and a "latitude, longitude" string when present. It then stores the machine name
 * unless that is null or empty. Exceptions thrown during address parsing or the lookup are logged
 * at debug level and swallowed, so the machine-name step still runs.
 */
package io.toro.martini.tracker;

import com.google.common.base.Strings;
import com.maxmind.geoip2.model.CityResponse;
import com.maxmind.geoip2.record.Location;

import io.toro.martini.geoip.MaxmindGeoIpService;

import java.net.InetAddress;
import java.util.Objects;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;

/**
 * Listens to tracker creation event. This listener injects server-related info into tracker
 * instances.
 */
public class TrackerEventListener {

	private static final Logger LOGGER = LoggerFactory.getLogger(TrackerEventListener.class);

    /**
     * Property keys written into the tracker; changing them changes the names stored on every
     * tracked document.
     */
    private static final String KEY_MACHINE_NAME = "Martini_Server";
    private static final String KEY_REMOTE_ADDR = "Remote Address";
    private static final String KEY_REQUEST_CITY = "Request City";
    private static final String KEY_REQUEST_COORD = "Request Coordinates";

    private final MaxmindGeoIpService geoIpService;
    private final MachineName machineName;

    public TrackerEventListener(MachineName machineName, MaxmindGeoIpService geoIpService) {
    	this.machineName = Objects.requireNonNull(machineName, "null machineName");
    	this.geoIpService = Objects.requireNonNull(geoIpService, "null geoIpService");
    }

    @EventListener(TrackerCreatedEvent.class)
    public void injectDefaultProperties(TrackerCreatedEvent event) {
    	Tracker tracker = event.tracker;
        // Geo data goes in first, then the machine name; the catch in putGeoIp keeps a failed
        // lookup from skipping the second step.
        putGeoIp(tracker, event.getSource());
        putMachineName(tracker);
    }

    private void putMachineName(Tracker tracker) {
    	String name = machineName.get();
    	// A null or empty name adds no key at all rather than an empty value.
    	if (Strings.isNullOrEmpty(name)) {
    		return;
    	}
    	tracker.put(KEY_MACHINE_NAME, name);
    }

    private void putGeoIp(Tracker tracker, Object source) {
        if (!(source instanceof HttpServletRequest)) {
            return;
        }
        HttpServletRequest req = (HttpServletRequest) source;
        String remoteAddr = req.getRemoteAddr();
		// Stored before the lookup so the address is kept even when the lookup throws or finds
		// nothing.
		tracker.put(KEY_REMOTE_ADDR, remoteAddr);
		try {
            InetAddress address = InetAddress.getByName(remoteAddr);
            Optional<CityResponse> response = geoIpService.getCity(address);
            if (response.isPresent()) {
                CityResponse cityResponse = response.get();
                String cityName = cityResponse.getCity().getName();
                // The city and the coordinates are each added only when present, so a response can
                // yield one without the other.
                if (cityName != null) {
                	tracker.put(KEY_REQUEST_CITY, cityName);
                }
                Location location = cityResponse.getLocation();
                Double latitude = location.getLatitude();
                Double longitude = location.getLongitude();
                if (latitude != null && longitude != null) {
                	// For example, latitude 14.5 and longitude 121.0 are stored as "14.5, 121.0".
                	tracker.put(KEY_REQUEST_COORD, latitude + ", " + longitude);
                }
            }
        } catch (Exception e) {
            LOGGER.debug("Tried to inject geo IP properties to '{}', but got an exception", tracker.id(), e);
        }
    }
}
