import java.io.InputStream;
import java.util.Hashtable;

import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

public final class DeviceProps {
	
	/**
	 * Stores the device properties that we collect into a hashtable
	 */
	public Hashtable props;
	
	/**
	 * The base64 string built from the platform, locale and SMSC fields
	 * of the MIDlet, with padding and line breaks replaced.
	 */
	public String encodedHeader;
	
	/**
	 * A handle to the MIDlet 
	 */
	public MutoviewSurf surf;
	
	public DeviceProps(MutoviewSurf surf) {
		encodedHeader = "";
		props = null;
		
		this.surf = surf;
		
		// fields are joined by the record separator character
		String header = surf.platform + '\u001e' + surf.locale 
								+ '\u001e' + surf.smscAddress;
		
		
		// getBytes() uses the platform default encoding, so non-ASCII locale or SMSC text can
		// encode differently per device.
		encodedHeader =  new String(base64Encode(header.getBytes(), header.getBytes().length));
		// replace padding and line-break characters
		encodedHeader = encodedHeader.replace('=','_');
		encodedHeader = encodedHeader.replace('\r','*');
		encodedHeader = encodedHeader.replace('\n','~');
	}
	
	//BEGIN Base64 Encoding stuff
	private static char base64[] = new char[64];

	static {
		int i = 0;
		for (char c = 'A'; c <= 'Z'; c++)
			base64[i++] = c;
		for (char c = 'a'; c <= 'z'; c++)
			base64[i++] = c;
		for (char c = '0'; c <= '9'; c++)
			base64[i++] = c;
		// After the 62 letters and digits, i is 62, so '+' lands at 62 and '/' at 63.
		base64[i++] = '+';
		base64[i] = '/';
	}

	private static char[] base64Encode(byte in[], int len) {
		// Index of the first output char that is padding: len=4 gives (16+2)/3=6, so chars 6 and 7
		// of the 8 become '='; len=5 gives 7, so only the last char is '='.
		int padOff = (len * 4 + 2) / 3;
		// Output length rounds up to whole 4-char groups: 1 to 3 bytes give 4 chars, 4 bytes give
		// 8. No line breaks are ever inserted.
		char out[] = new char[(len + 2) / 3 * 4];

		int i = 0, o = 0;
	
		while (i < len) {
			int i0 = in[i++] & 0xff;
			// Missing trailing bytes read as zero so the last group can still be split into four
			// 6-bit values; the padOff checks below then turn the extra chars into '='.
			int i1 = i < len ? in[i++] & 0xff : 0;
			int i2 = i < len ? in[i++] & 0xff : 0;
	
			int o0 = i0 >>> 2;
			int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
			int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);
			int o3 = i2 & 0x3f;
		
			out[o++] = base64[o0];
			out[o++] = base64[o1];
			// o has already moved past o0 and o1 here, so it is the absolute output index compared
			// against padOff.
			out[o] = o < padOff ? base64[o2] : '=';
			o++;
			out[o] = o < padOff ? base64[o3] : '=';
			o++;
		}
	
		return out;
	}
	
	/**
	 * Entries stay -1 for chars outside the alphabet. Only ASCII up to 127 is covered, and no code
	 * in this class reads this table.
	 */
	private static byte base64Reverse[] = new byte[128];
	
	static {
		for (int i = 0; i < base64Reverse.length; i++)
			base64Reverse[i] = -1;
		for (int i = 0; i < 64; i++)
			base64Reverse[base64[i]] = (byte) i;
	}
		 
	//END Base64 Encoding stuff
	
	//================================= make props start
	
	/**
	 * Collects all of the props except the encoded base 64 header
	 */
	public void collectProperties() 
	{
		System.out.println("makeprops");
		// Each call creates a new table, so values from an earlier collection are dropped.
		props = new Hashtable();
		props.put("_from", "MutoviewSurf"); 
		
		//input limit stuff
		addInputLimits();
		
		//memory
		addMemoryInfo();

		//file system
		addFileConnectionProps();
		
		//bluetooth
		addBluetoothProps();
			
		//allllll the system props
		addSystemProps();
		
		//player properties
		addPlayerProps();
		
		//Graphics stuff
		addGuiProps();
		
		//Java classes
		addClassesBinary();
		
		//Java 3D availability
		probeJava3d();
	}

	/**
	 * Tries to add a record to the "cali" record store and reports whether that worked
	 */
	public static boolean canUseRecordStore() 
	{
		RecordStore store = null;
		try
		{
			// Each successful call adds one more "done" record, so the "cali" store grows with
			// every use.
			store = RecordStore.openRecordStore("cali", true);
	    	byte[] data = "done".getBytes();
	    	store.addRecord(data, 0, data.length);
	    	store.closeRecordStore();
	    	store = null;
	    	return true;
		}
		catch (Exception e)
		{
			// store is still null when openRecordStore itself threw; the NullPointerException from
			// the close is absorbed by the inner catch.
			try
			{
				store.closeRecordStore();
			}
			catch (Exception ex){}
			return false;
		}
	}
	
	/**
	 * Probes for Java 3D availability by trying to load javax.microedition.m3g.Graphics3D
	 */
	private void probeJava3d() 
	{
		try 
		{
			// Loading the class by name keeps this working on devices without M3G, where a direct
			// reference could fail to link. Throwable also covers NoClassDefFoundError.
			Class.forName("javax.microedition.m3g.Graphics3D");
			
			props.put("_java3d_j3d", "true");
		} 
		catch (Throwable ex) 
		{
			props.put("_java3d_j3d", "false");
		}
	}	

	/**
	 * Gets the maximum input limits for a TextBox and TextField
	 */
	private void addInputLimits() 
	{
		TextBox b = new TextBox("", null, 51200, TextField.ANY);
		int maxSize = b.getMaxSize();
		
		String dif = "";
		// Asking for 51200 characters lets the device clamp the size; an unchanged max is reported
		// as "No Limit", otherwise the clamped value is stored.
		if((51200 - maxSize) != 0) {
			dif = String.valueOf(maxSize);
		}
		else {
			dif = "No Limit";
		}
		
		TextField tField = new TextField("", null, 51200, TextField.ANY);
		int maxSizeField = tField.getMaxSize();
		
		String fieldDif = "";
		if((51200 - maxSizeField) != 0) {
			fieldDif = String.valueOf(maxSizeField);
		}
		else {
			fieldDif = "No Limit";
		}
		
		props.put("_input_limits_full_screen_input__textbox_", dif);
		props.put("_input_limits_field_input__textfield_", fieldDif);
		
		// If opening fails, rs stays null and the close below throws NullPointerException, which
		// its empty catch absorbs.
		RecordStore rs = null;
		//rms
		try {
			// Opening with create=true leaves a "sizetest" store on the device after the probe.
			rs = RecordStore.openRecordStore("sizetest", true);
		 	props.put("_input_limits_rms_capacity__bytes_",  rs.getSizeAvailable() + "");
		}
		catch(Exception e) {
		
		}
		
		try {
			rs.closeRecordStore();
		}
		catch(Exception e) {
		
		}
	}	

	/**
	 * Added the system memory stats to the properties hashtable
	 */
	private void addMemoryInfo() 
	{
		props.put("_system_memory_total", Runtime.getRuntime().totalMemory() + "");
		props.put("_system_memory_free", Runtime.getRuntime().freeMemory() + "");
	}	

	/**
	 * Added the properties from file connections API
	 */
	private void addFileConnectionProps()
	{
		String fcProps[] = new String[] { "fileconn.dir.photos", "fileconn.dir.videos", "fileconn.dir.tones", "fileconn.dir.memorycard",
		        "fileconn.dir.private", "fileconn.dir.photos.name", "fileconn.dir.videos.name", "fileconn.dir.tones.name",
		        "fileconn.dir.memorycard.name", "file.separator" };
		
		for(int i = 0; i < fcProps.length; i++) 
		{
			try 
			{
				props.put("_file_connection_" + fcProps[i].replace('.', '_'), System.getProperty(fcProps[i]) + "");
			} 
			catch (Exception ex) 
			{
				props.put ("_file_connection_" + fcProps[i].replace('.', '_'), ex.getMessage());
			}
		}
	}	

	/**
	 * Adds the properties from javax.bluetooth API
	 */
	private void addBluetoothProps() 
	{
		try 
		{
			// If the class is missing, the Throwable catch below records "false" and no
			// per-property keys are added.
			Class.forName("javax.bluetooth.LocalDevice");
			
			props.put("_javabluetooth_javabluetooth", "true");
			
			//javabluetooth stuff
			String javaBtProps[] = new String[] { "bluetooth.api.version", "bluetooth.l2cap.receiveMTU.max",
					"bluetooth.connected.devices.max", "bluetooth.connected.inquiry", "bluetooth.connected.page",
					"bluetooth.connected.inquiry.scan", "bluetooth.connected.page.scan", "bluetooth.master.switch",
					"bluetooth.sd.trans.max", "bluetooth.sd.attr.retrievable.max" };
			
			for (int i = 0; i < javaBtProps.length; i++) 
			{
				try 
				{
					// Appending "" turns a null property into the text "null"; the same holds for
					// file connection and system properties.
					props.put("_javabluetooth_" + javaBtProps[i].replace('.', '_'), LocalDevice.getProperty(javaBtProps[i]) + "");
				}
				catch (Exception ex) 
				{
					props.put("_javabluetooth_" + javaBtProps[i].replace('.', '_'), ex.getMessage() + "");
				}
			}
		} 
		catch (Throwable ex) 
		{
			props.put("_javabluetooth_javabluetooth", "false");
		}
	}	

	/**
	 * Adds a large amount of system properties to the hashtable
	 */
	private void addSystemProps() 
	{
		String systemProps[] = new String[] { "microedition.platform", "microedition.encoding", "microedition.configuration",
		        "microedition.profiles", "microedition.locale",
		        "microedition.io.file.FileConnection.version", "file.separator", "microedition.pim.version", 
		        "microedition.commports", "microedition.hostname",
		        "microedition.smartcardslots", "microedition.location.version", "microedition.global.version", 
		        "microedition.sip.version", "microedition.m3g.version",
		        "microedition.jtwi.version", "microedition.chapi.version", "wireless.messaging.sms.smsc", "wireless.messaging.mms.mmsc",
		        "supports.video.capture", "supports.audio.capture", "supports.recording", "audio.encodings", "video.encodings",
		        "video.snapshot.encodings" , "streamable.contents" , "supports.mixing" , "microedition.media.version" ,
		        "device.model", "software.version", "CHAPI-Version", "microedition.satsa.crypto.version" , "microedition.satsa.apdu.version",
		        "microedition.satsa.pki.version", "microedition.amms.version", "supports.mediacapabilities", "tuner.modulations",
		        "audio.samplerates", "audio3d.simultaneouslocations", "camera.orientations", "camera.resolutions", "obex.api.version",
		        "microedition.sensor.version", "microedition.contactless.version", "microedition.payment.version", "microedition.m2g.version",
		        "bluetooth.api.version", "wireless.messaging.version", "microedition.m2g.svg.version", 
		        "microedition.m2g.svg.baseProfile", "fileconn.dir.landmarks", "fileconn.dir.landmarks.name",
		        "xml.jaxp.subset.version", "xml.rpc.subset.version", "com.nokia.mid.imei", "com.nokia.mid.imsi", "com.nokia.mid.networkid",
		        "com.nokia.mid.networksignal", "com.nokia.mid.networkavailability", "com.nokia.mid.batterylevel", "com.nokia.mid.countrycode",
		        "com.nokia.mid.dateformat", "com.nokia.mid.timeformat", "com.nokia.network.access" };
		        
		for (int i = 0; i < systemProps.length; i++) 
		{
			try 
			{
				// Both '.' and '-' become '_' so that names like "CHAPI-Version" produce keys in
				// the same style.
				props.put("_system_" + systemProps[i].replace('.', '_').replace('-', '_'), System.getProperty(systemProps[i]) + "");
			} 
			catch (Exception ex) 
			{
			
			}
		}
	}	

	/**
	 * Gets a huge repertoire of multimedia capabilities of the device 
	 */
	private void addPlayerProps() 
	{
		String[] protocols = { "file", "http" , "https", "datagram", "socket", "rtp", "rtsp", "comm", "btspp", "sms", "mms",
		        "ssl", "btl2cap", "tcpobex", "btgoep", "irdaobex", "cbs", "capture", "phone", "ftp", "udp" , "screen"};
		  
		for(int i=0; i < protocols.length; i++) 
		{
			try 
			{
				// A protocol that is not supported may return null or throw; either way the
				// exception is printed and the protocol gets no key.
				String[] contentTypes = Manager.getSupportedContentTypes(protocols[i]);
				for (int j=0; j < contentTypes.length; j++) 
				{
					Object prop = null;
					// Types for one protocol are collected into a single space-separated string
					// with a trailing space.
					if((prop = props.get("_player_" + protocols[i])) == null) 
					{
						props.put("_player_" + protocols[i], contentTypes[j] + " ");
					}
					else 
					{
						props.put("_player_" + protocols[i], prop + contentTypes[j] + " ");
					}
				}
			} 
			catch (Exception ex) 
			{
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Adds a large number of GUI properties of the device to hashtable
	 */
	private void addGuiProps() 
	{
		FullScreenCanvas fscanv = new FullScreenCanvas();				       
		Font defaultFont = Font.getDefaultFont();
		
		//small
		Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		//medium
		Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		//large
		Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		
		try {
			props.put("_gui_small_font_height", smallFont.getHeight() + "");
		}
		catch(Exception e) {
		
		}
		
		try {
			props.put("_gui_medium_font_height", mediumFont.getHeight() + "");
		}
		catch(Exception e) {
		
		}
		
		try {
			props.put("_gui_large_font_height", largeFont.getHeight() + "");
		}
		catch(Exception e) {
		
		}

		try {
			// fullScreen is read as set by FullScreenCanvas; it is not computed here.
			props.put("_gui_fullscreen_enabled", fscanv.fullScreen + "");
		}
		catch(Exception e) {
		
		}
		
		try {
			props.put("_gui_color_screen", Display.getDisplay(surf).isColor() + "");
		}
		catch(Exception e) {
		
		}
		
		try {
			props.put("_gui_number_of_colors", Display.getDisplay(surf).numColors() + "");
		}
		catch(Exception e) {
		
		}
		
		try {
			props.put("_gui_java_canvas_size", fscanv.getWidth() + "x" + fscanv.getHeight());
		}
		catch(Exception e) {
		
		}
		
		try {
			props.put("_gui_java_canvas_width", fscanv.getWidth()+"");
		}
		catch(Exception e) {
		
		}
		
		try {
			props.put("_gui_java_canvas_height", fscanv.getHeight()+"");
		}
		catch(Exception e) {
		
		}

		try {
			props.put("_gui_double_buffered", fscanv.isDoubleBuffered() + "");
		}
		catch(Exception e) {
		
		}
		
		try {
			props.put("_gui_hasPointerEvents", fscanv.hasPointerEvents() + "");
		}
		catch(Exception e) {
		
		}
		
		try {
			props.put("_gui_hasPointerMotionEvents", fscanv.hasPointerMotionEvents() + "");
		}
		catch(Exception e) {
		
		}
		
		try {
			props.put("_gui_font_getBaselinePosition", defaultFont.getBaselinePosition() + "");
		}
		catch(Exception e) {
		
		}
		
		try {
			props.put("_gui_font_getHeight", defaultFont.getHeight() + "");
		}
		catch(Exception e) {
		
		}
						
		try {
			// flashBacklight(0) and vibrate(0) only report whether the feature exists; a zero
			// duration does not start the effect.
			props.put("_gui_flashBacklight", Display.getDisplay(surf).flashBacklight(0) + "");
		}
		catch(Exception e) {
		
		}

		try {
			props.put("_gui_numAlphaLevels", Display.getDisplay(surf).numAlphaLevels() + "");
		}
		catch(Exception e){
		
		}
		
		try {
			props.put("_gui_vibrate", Display.getDisplay(surf).vibrate(0) + "");
		}
		catch(Exception e) {
		
		}
	}
	
	/**
	 * Creates a bitstring with one bit per class name listed in /classes1.71.txt,
	 * where 1 or 0 tells whether that class is present on the device
	 */
	private void addClassesBinary() 
	{
		try 
		{
			// This version string goes out with the class bitstring, so whoever reads the bits can
			// tell which class list they follow.
			props.put("_cali_version", "1.8");
		} 
		catch (Exception ex) 
		{
		}
		
		StringBuffer sb = new StringBuffer();		
	
		InputStream is = null;
		int i;
		String className = "";
	
		try 
		{
			is = getClass().getResourceAsStream("/classes1.71.txt");
			// The resource is read one byte at a time, and a class is only checked when '\n'
			// ends it. A last line without a newline is never checked.
			while ((i = is.read()) != -1) 
			{
				if(i == '\n') 
				{
					// Turning '\r' into a space and trimming lets files with CRLF line endings
					// work.
					className = className.replace('\r', ' ');
					className = className.trim();
					try 
					{
						// A class that is missing or fails to link or initialize gives "0".
						Class.forName(className);
						sb.append("1");
					}
					catch(Throwable e) 
					{
						sb.append("0");
					}
					className = "";
				}
				else 
				{
					// Each byte is treated as one char, so class names must be ASCII.
					className += (char)i;
				}
		    }
	    } 
	    catch (Exception ex) 
	    {
	    	ex.printStackTrace();
	    }
	
	    try 
    	{
    		is.close();
    	} 
    	catch (Exception ex) 
    	{
    		
    	}
	    // When the resource is missing, is is null; the resulting exceptions are caught and an
	    // empty bitstring is stored.
	    props.put("_classes_binary", sb.toString());
	}

	//============================================================== make props end
	
}
