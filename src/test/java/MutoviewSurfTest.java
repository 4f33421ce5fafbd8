/*
 * Runs the MutoviewSurf MIDlet headless under MicroEmulator against MiniClipServ, which is started
 * on a free local port and reached through the JVM's HTTP proxy properties. Before each test the
 * registrations map and the collected emulator messages are cleared, a new MIDlet is launched, and
 * the test waits for its main list. Tests act as a user would by calling commandAction and
 * changing screen items on the emulator event thread, then poll the display for a screen title.
 * Hand-offs to the browser show up as emulator messages, and registrations show up in
 * MiniClipServ's static map.
 */
import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/** Drives the MIDlet as MicroEmulator runs it, headless, with the stubs/ server replacement behind the HTTP proxy setting. */
public class MutoviewSurfTest {
	/**
	 * Written by the emulator's message listener and read by the test thread, so every access
	 * synchronizes on the list itself.
	 */
	static final List<String> messages = new ArrayList<>();
	MutoviewSurf surf;

	@BeforeClass
	public static void serverAndBrowser() throws Exception {
		int port;
		// Binding port 0 makes the OS choose a free port; the socket is closed straight away so
		// MiniClipServ can bind that port.
		try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
		MiniClipServ.start(port);
		// With a proxy set, the request line carries the full URL, so the stub's
		// /servlet/MiniClipServ context gets requests meant for the real host name.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		Message.addListener((level, title, text, thrown) -> { synchronized (messages) { messages.add(text); } });
	}

	@Before
	public void startMidlet() throws Exception {
		// Without this, a user registered by one test would make the next test's registration come
		// back as already registered.
		MiniClipServ.registrations.clear();
		synchronized (messages) { messages.clear(); }
		Headless.main(new String[] {"--usesystemclassloader", "MutoviewSurf"});
		surf = (MutoviewSurf) MIDletBridge.getCurrentMIDlet();
		// Every test starts from the main list, whose title is "Clipstream Surf".
		await("Clipstream Surf");
	}

	/**
	 * Polls up to 500 times at 20 ms intervals, about 10 seconds, because screens change on other
	 * threads. It returns the first current screen with that title, or fails naming the last title
	 * it saw.
	 */
	Displayable await(String title) throws InterruptedException {
		Displayable d = null;
		for (int i = 0; i < 500; i++, Thread.sleep(20)) {
			d = Display.getDisplay(surf).getCurrent();
			if (d != null && title.equals(d.getTitle())) return d;
		}
		throw new AssertionError("expected \"" + title + "\" on screen, saw " + (d == null ? null : d.getTitle()));
	}

	/**
	 * Polls for about 5 seconds for a message ending in ": " plus the URL.
	 */
	void awaitBrowser(String url) throws InterruptedException {
		for (int i = 0; i < 250; i++, Thread.sleep(20)) {
			synchronized (messages) { if (messages.stream().anyMatch(m -> m.endsWith(": " + url))) return; }
		}
		fail("no browser request for " + url + " in " + messages);
	}

	/** What a user does runs on the emulator's event thread, as its key presses do. */
	void onEventThread(Runnable action) throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// The countDown sits in finally so an action that throws still releases the wait; the
		// assert fails if the action hasn't run within 10 seconds.
		Display.getDisplay(surf).callSerially(() -> { try { action.run(); } finally { done.countDown(); } });
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	void command(Command c, Displayable d) throws InterruptedException {
		onEventThread(() -> surf.commandAction(c, d));
	}

	void select(int index) throws InterruptedException {
		onEventThread(() -> surf.menuList.setSelectedIndex(index, true));
		command(surf.selectCommand, surf.menuList);
	}

	void register(String username, String password, String email) throws InterruptedException {
		// Index 1 is the "Register" entry; the user then accepts the terms and fills the four
		// fields, with a fixed phone number.
		select(1);
		command(surf.agreeCommand, await("Terms and Conditions"));
		Displayable form = await("Register");
		onEventThread(() -> {
			surf.usernameField.setString(username);
			surf.passwordField.setString(password);
			surf.phoneField.setString("5551234");
			surf.emailField.setString(email);
		});
		command(surf.registerCommand, form);
	}

	static String text(Displayable form) {
		return ((StringItem) ((Form) form).get(0)).getText();
	}

	@Test
	public void startNotRegisteredShowsMainList() {
		javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) Display.getDisplay(surf).getCurrent();
		assertEquals(2, list.size());
		assertEquals("GO!", list.getString(0));
		assertEquals("Register", list.getString(1));
	}

	@Test
	public void startRegisteredHandsMyClipToBrowser() throws Exception {
		// An empty "usrpwd" store is enough for startApp to count the user as registered.
		RecordStore.openRecordStore("usrpwd", true).closeRecordStore();
		onEventThread(surf::startApp);
		awaitBrowser("http://www.clipstream.example:20009/servlet/MyClip?type=mdocs1");
		// Once it has handed the URL to the browser, the MIDlet is no longer the current one.
		assertNotSame(surf, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void goHandsWelcomeToBrowser() throws Exception {
		select(0);
		awaitBrowser("http://www.clipstream.example:20009/servlet/MyClip?type=mdocs&doc=Welcome");
		assertNotSame(surf, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void registerMenuShowsTermsThenAlreadyRegistered() throws Exception {
		select(1);
		await("Terms and Conditions");
		// The store is created only after the first visit, so the second visit to Register shows
		// the error instead of the terms.
		RecordStore.openRecordStore("usrpwd", true).closeRecordStore();
		select(1);
		assertEquals("Already registered.", text(await("Error")));
	}

	@Test
	public void iAgreeShowsRegisterForm() throws Exception {
		select(1);
		command(surf.agreeCommand, await("Terms and Conditions"));
		Form form = (Form) await("Register");
		String[] labels = new String[form.size()];
		for (int i = 0; i < labels.length; i++) labels[i] = ((TextField) form.get(i)).getLabel();
		assertArrayEquals(new String[] {"Username", "Password", "Phone No.", "Email"}, labels);
	}

	@Test
	public void badInputShowsAlertAndSendsNothing() throws Exception {
		// A two-character username is below the three-character minimum tested further down.
		register("ab", "secret1", "");
		assertTrue(((Alert) await("Error")).getString().startsWith("Username/password invalid."));
		// Gives any request that was wrongly sent time to reach the stub before the check that
		// nothing arrived.
		Thread.sleep(300);
		assertTrue(MiniClipServ.registrations.isEmpty());
	}

	@Test
	public void goodRegistrationStoresLoginAndShowsResult() throws Exception {
		register("alice", "pass word", "a.b+c@example.org");
		assertEquals("Registered OK. Please restart the application.", text(await("Registration Result")));
		RecordStore rs = RecordStore.openRecordStore("usrpwd", false);
		assertEquals("alice\u001epass word", new String(rs.getRecord(1)));
		MiniClipServ.Registration sent = MiniClipServ.registrations.get("alice");
		assertEquals("pass word", sent.password());
		assertEquals("5551234", sent.phone());
		assertEquals("a.b+c@example.org", sent.email());
		assertEquals(surf.platform, sent.header()[0]);
		assertEquals("MutoviewSurf", sent.profile().get("_from"));
	}

	@Test
	public void serverErrorReplyShowsErrorForm() throws Exception {
		// A key with a null value still makes the stub's containsKey true, so it answers "!The
		// username alice is already registered."; the error form shows that text without the
		// leading '!'.
		MiniClipServ.registrations.put("alice", null);
		register("alice", "secret1", "");
		assertEquals("The username alice is already registered.", text(await("Error")));
		assertThrows(RecordStoreNotFoundException.class, () -> RecordStore.openRecordStore("usrpwd", false));
	}

	@Test
	public void unreachableServerShowsErrorForm() throws Exception {
		String port = System.getProperty("http.proxyPort");
		// The port is freed as soon as the block ends, so the proxy points at a port where nothing
		// listens; the finally block restores the stub's port for later tests.
		try (ServerSocket closed = new ServerSocket(0)) { System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort())); }
		try {
			register("alice", "secret1", "");
			assertEquals("Couldn't connect to the server.", text(await("Error")));
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	@Test
	public void backShowsMainListAndExitEndsMidlet() throws Exception {
		select(1);
		command(surf.backCommand, await("Terms and Conditions"));
		await("Clipstream Surf");
		command(surf.exitCommand, surf.menuList);
		assertNotSame(surf, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void deviceProfileRunsEveryProbe() throws Exception {
		String[] classes;
		// One class name per line; _classes_binary holds one character per name, '1' if the class
		// is present and '0' if not. SensorManager exists in the test tree but throws while
		// initializing, so it must read as '0'.
		try (InputStream in = DeviceProps.class.getResourceAsStream("/classes1.71.txt")) {
			classes = new String(in.readAllBytes(), StandardCharsets.US_ASCII).split("\n");
		}
		DeviceProps dprops = new DeviceProps(surf);
		dprops.collectProperties();
		assertEquals("true", dprops.props.get("_gui_fullscreen_enabled"));
		assertEquals("false", dprops.props.get("_java3d_j3d"));
		assertNotNull(dprops.props.get("_input_limits_rms_capacity__bytes_"));
		assertEquals("true", dprops.props.get("_javabluetooth_javabluetooth"));
		String bits = (String) dprops.props.get("_classes_binary");
		assertEquals(classes.length, bits.length());
		assertEquals('1', bits.charAt(Arrays.asList(classes).indexOf("javax.microedition.lcdui.Canvas")));
		assertEquals('0', bits.charAt(Arrays.asList(classes).indexOf("javax.microedition.m3g.Graphics3D")));
		assertEquals('0', bits.charAt(Arrays.asList(classes).indexOf("javax.microedition.sensor.SensorManager")));
		assertTrue(DeviceProps.canUseRecordStore());
	}

	@Test
	public void credentialRulesAtTheirEdges() {
		// The edges: usernames need at least three characters, a space is allowed, and '?' and
		// non-ASCII letters are refused; passwords need at least six characters and may hold a
		// space.
		assertFalse(surf.isValidUsername("ab"));
		assertTrue(surf.isValidUsername("a b"));
		assertFalse(surf.isValidUsername("abc?"));
		assertFalse(surf.isValidUsername("abc\u00e9"));
		assertFalse(surf.isValidPassword("abcde"));
		assertTrue(surf.isValidPassword("abc de"));
	}

	@Test
	public void tieHeaderDecodesForEachLengthMod3() {
		surf.platform = "???>>>";
		// SMSC lengths of 2, 3 and 4 change the joined header length by one each time, covering
		// all three base64 padding cases. Padding '=' travels as '_', so it is mapped back before
		// decoding.
		for (String smsc : new String[] {"+1", "+12", "+123"}) {
			surf.smscAddress = smsc;
			String header = new DeviceProps(surf).encodedHeader;
			assertEquals(surf.platform + '\u001e' + surf.locale + '\u001e' + smsc,
					new String(Base64.getDecoder().decode(header.replace('_', '='))));
		}
	}

	@Test
	public void urlEncoderGivesAsciiThatDecodesBack() throws Exception {
		// Covers '+', '@', '&', '=', a space, '~' and '%', and characters of two, three and four
		// UTF-8 bytes, the last a surrogate pair.
		String value = "a.b+c@example.org pass&word=1 -_*~% \u00e9\u20ac\ud83d\ude00";
		String encoded = UrlEncoder.encode(value);
		// Output must be printable ASCII with no spaces, since a space becomes '+'.
		assertTrue(encoded.chars().allMatch(c -> c > ' ' && c < 127));
		assertEquals(value, URLDecoder.decode(encoded, "UTF-8"));
	}
}
