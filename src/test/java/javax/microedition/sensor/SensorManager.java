package javax.microedition.sensor;

/** Test stand-in for a device class that is present but fails to initialize when loaded by name. */
public class SensorManager {
	static {
		// The if (true) is needed because javac rejects a static initializer that can never
		// complete normally.
		if (true) throw new IllegalStateException("sensor service missing");
	}
}
