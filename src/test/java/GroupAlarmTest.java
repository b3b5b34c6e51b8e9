/*
 * Drives the built GroupAlarm MIDlet end to end: start launches it headless with the SMS push
 * registry, sms drops a file into the inbox folder named by the jar's MIDlet-Push-1 attribute, and
 * press or pressButton fire its commands. Progress is observed by polling with await, which reads
 * the current Form's items and the MIDlet's private fields (player, messages, alarm counters,
 * locks) by reflection, and set writes counters to skip ahead in the alarm cycle. Replies are read
 * back from sent.txt in the temporary folder. setUp must run before start, because the SMS
 * connection takes its folder from sms.dir and the reply number depends on the SMSC property.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.jar.JarFile;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Player;
import javax.microedition.media.control.ToneControl;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/** Runs the MIDlet from its jar in MicroEmulator, with the stand-ins of stubs/, and presses its own commands. */
public class GroupAlarmTest {

	/**
	 * D2 is the number getAnswerNumberBySMSC gives for the SMSC that setUp sets (the second case
	 * in serviceNumberFollowsTheSmsc), so replies show up in sent.txt addressed to it.
	 */
	static final String JAR = "target/groupalarm.jar", SMSC = "wireless.messaging.sms.smsc", D2 = "sms://+4915550000002";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	MIDlet midlet;

	File inbox;

	@Before
	public void setUp() throws Exception {
		// The SMS connection reads its inbox folders and appends sent.txt under sms.dir, so each
		// test gets its own empty folder.
		System.setProperty("sms.dir", tmp.getRoot().getPath());
		System.setProperty(SMSC, "+491722270333");
		String push;
		try (JarFile jar = new JarFile(JAR)) {
			push = jar.getManifest().getMainAttributes().getValue("MIDlet-Push-1");
		}
		inbox = new File(tmp.getRoot(), push.substring(push.lastIndexOf(':') + 1, push.indexOf(',')));
		inbox.mkdirs();
	}

	@After
	public void tearDown() throws Exception {
		// Tests that end the MIDlet themselves (Beenden, ignoring the last SMS) leave nothing to
		// destroy.
		if (running())
			MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
	}

	void start(String jar) {
		// The --impl option registers SmsPushRegistry, which reports an inbox holding files as a
		// waiting push connection.
		Headless.main(new String[] { "--impl", "org.microemu.cldc.sms.SmsPushRegistry", jar });
		midlet = MIDletBridge.getCurrentMIDlet();
		assertEquals("GroupAlarm", midlet.getClass().getName());
		// The display may have no current UI yet when main returns, so the first screen is polled
		// for.
		await("the first screen", () -> display().getCurrentUI() != null);
	}

	boolean running() {
		// Compares identity, so once the MIDlet is destroyed and no longer current it counts as
		// not running.
		return midlet != null && MIDletBridge.getCurrentMIDlet() == midlet;
	}

	DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	Field declared(String name) throws Exception {
		// A name GroupAlarm does not declare throws NoSuchFieldException and fails the test.
		Field f = midlet.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	Object field(String name) throws Exception {
		return declared(name).get(midlet);
	}

	void set(String name, int value) throws Exception {
		// setInt only works on int fields, which is why counters are the only fields this writes.
		declared(name).setInt(midlet, value);
	}

	Player player() throws Exception {
		return (Player) field("player");
	}

	Set<String> commands() {
		Set<String> labels = new HashSet<String>();
		for (Object ui : display().getCurrentUI().getCommandsUI())
			labels.add(((CommandUI) ui).getCommand().getLabel());
		return labels;
	}

	void press(String label) {
		for (Object ui : display().getCurrentUI().getCommandsUI())
			if (((CommandUI) ui).getCommand().getLabel().equals(label)) {
				// Calls the command listener with the current screen, as choosing the soft key
				// would, on the calling thread.
				display().commandAction(((CommandUI) ui).getCommand(), display().getCurrent());
				return;
			}
		// Lists the labels that were there, to show which screen was current.
		fail("no command " + label + " in " + commands());
	}

	/** Selects the button as the phone's fire key does, which runs its default command. */
	void pressButton(String text) throws Exception {
		// Item.select is not public, hence the reflection; if item finds no such text it returns
		// null and invoke fails the test.
		Method select = Item.class.getDeclaredMethod("select");
		select.setAccessible(true);
		select.invoke(item(text));
	}

	StringItem item(String text) {
		// Returns null rather than failing while an Alert or other screen is current, so awaits
		// can poll through it.
		if (!(display().getCurrent() instanceof Form))
			return null;
		Form form = (Form) display().getCurrent();
		for (int i = 0; i < form.size(); i++)
			if (form.get(i) instanceof StringItem && text.equals(((StringItem) form.get(i)).getText()))
				return (StringItem) form.get(i);
		return null;
	}

	void await(String what, Callable<Boolean> condition) {
		try {
			// Polls every 50 ms for up to 10 s; fail throws an AssertionError, which is not an
			// Exception and so passes the catch untouched.
			for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(50))
				if (System.currentTimeMillis() > end)
					fail("timed out waiting for " + what);
		} catch (Exception e) {
			// Any exception from the condition, such as a reflection error, is reported under the
			// awaited step's name.
			throw new AssertionError(what, e);
		}
	}

	void awaitAlarm(String text) throws Exception {
		// All three must hold together: the MIDlet is still current, the SMS text is on screen and
		// its alarm sound has started.
		await("alarm screen showing " + text, () -> running() && item(text) != null && player().getState() == Player.STARTED);
	}

	void sms(String name, String text) throws Exception {
		Files.write(new File(inbox, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** Starts the MIDlet, shows the SMS "erster" and queues "zweiter", in a file of the given name, behind it. */
	void startWithTwoSms(String second) throws Exception {
		start(JAR);
		sms("1.txt", "erster");
		awaitAlarm("erster");
		sms(second, "zweiter");
		// One queued entry means "zweiter" waits behind the shown "erster".
		await("the second SMS queued", () -> ((Vector) field("messages")).size() == 1);
	}

	List<String> sent() throws Exception {
		// Connection.send appends one line "<address> <text>" per reply.
		return Files.readAllLines(new File(tmp.getRoot(), "sent.txt").toPath());
	}

	boolean blockedOn(Thread thread, Object lock) {
		// The LockInfo names the monitor the thread is blocked on or waits on, or is null if it
		// waits for none.
		LockInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(thread.getId()).getLockInfo();
		return info != null && info.getIdentityHashCode() == System.identityHashCode(lock);
	}

	@Test
	public void startShowsMainScreen() throws Exception {
		start(JAR);
		Displayable screen = display().getCurrent();
		assertFalse(screen instanceof Alert);
		assertEquals("RETTAlarm", screen.getTitle());
		assertNotNull(item("Version: 1.0.0"));
		assertEquals(new HashSet<String>(Arrays.asList("Test", "Beenden")), commands());
		assertEquals("audio/x-wav", player().getContentType());
		// The sound is realized at start, so its length is known, but it is not yet playing.
		assertEquals(Player.REALIZED, player().getState());
		int items = ((Form) screen).size();
		Player player = player();
		// A pause and restart must keep the same screen, add no items and create no second player.
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		MIDletBridge.getMIDletAccess(midlet).startApp();
		assertSame(screen, display().getCurrent());
		assertEquals(items, ((Form) screen).size());
		assertSame(player, player());
	}

	@Test
	public void testAlarmRepeatsAfterEachEnd() throws Exception {
		start(JAR);
		press("Test");
		assertEquals(new HashSet<String>(Arrays.asList("Stopp", "Beenden")), commands());
		// The count starts at 0, so 2 means the sound was restarted after two END_OF_MEDIA events.
		await("the third beep", () -> (Integer) field("alarmBeepCount") >= 2 && player().getState() == Player.STARTED);
	}

	@Test
	public void stopEndsTheTestAlarm() throws Exception {
		start(JAR);
		press("Test");
		press("Stopp");
		assertEquals(new HashSet<String>(Arrays.asList("Test", "Beenden")), commands());
		// Waits long enough for a late restart, triggered by the end of the stopped sound, to
		// show.
		Thread.sleep(1000);
		assertTrue(player().getState() != Player.STARTED);
	}

	@Test
	public void exitClosesConnectionsAndEnds() throws Exception {
		start(JAR);
		press("Beenden");
		assertFalse(running());
		sms("1.txt", "nach dem Ende");
		// Longer than the connection's 100 ms polling, so a still-open connection would have taken
		// the file.
		Thread.sleep(500);
		assertTrue(new File(inbox, "1.txt").exists());
	}

	@Test
	public void receivedSmsAreShownOneAfterAnother() throws Exception {
		// The second file ends in .bin, so it arrives as a BinaryMessage while the first is a
		// TextMessage.
		startWithTwoSms("2.bin");
		assertNotNull(item("erster"));
		press("Ignorieren");
		awaitAlarm("zweiter");
	}

	/** "Ignorieren" while a receiver, as in notifyNewMessage, holds synchCurrMsg and is about to take the queue. */
	@Test
	public void ignoringWhileAnSmsArrivesDoesNotDeadlock() throws Exception {
		startWithTwoSms("2.txt");
		Object current = field("synchCurrMsg"), queue = field("messages");
		CountDownLatch go = new CountDownLatch(1);
		// The receiver takes synchCurrMsg, waits on the latch, then takes the queue, the order
		// this test attributes to notifyNewMessage.
		Thread ignore = new Thread(() -> press("Ignorieren")), receiver = new Thread(() -> {
			synchronized (current) {
				try {
					go.await();
				} catch (InterruptedException e) {
					return;
				}
				synchronized (queue) {
				}
			}
		});
		// Daemon threads, so a deadlocked pair cannot keep the JVM alive after the assertion
		// fails.
		ignore.setDaemon(true);
		receiver.setDaemon(true);
		// Holding the queue first makes Ignorieren block on it before the receiver starts, fixing
		// the order of the race.
		synchronized (queue) {
			ignore.start();
			await("Ignorieren to wait for the queue", () -> blockedOn(ignore, queue));
			receiver.start();
			// Either the receiver holds synchCurrMsg and waits on the latch, or Ignorieren already
			// holds it and the receiver blocks.
			await("the receiver to wait", () -> receiver.getState() == Thread.State.WAITING || blockedOn(receiver, current));
		}
		// After the queue is released, Ignorieren either finishes or blocks on synchCurrMsg held
		// by the receiver.
		await("Ignorieren to end or wait", () -> !ignore.isAlive() || blockedOn(ignore, current));
		// The receiver now wants the queue; if Ignorieren still held the queue while waiting for
		// synchCurrMsg, both joins would time out.
		go.countDown();
		ignore.join(2000);
		receiver.join(2000);
		assertFalse("deadlock", ignore.isAlive() || receiver.isAlive());
		awaitAlarm("zweiter");
	}

	@Test
	public void confirmAndRejectSendToTheServiceNumber() throws Exception {
		startWithTwoSms("2.txt");
		// Confirming sends "JA" to D2 and moves on to the queued SMS.
		pressButton("Alarm bestätigen");
		awaitAlarm("zweiter");
		assertEquals(Arrays.asList(D2 + " JA"), sent());
		pressButton("Alarm ablehnen");
		// Rejecting the last SMS returns to the main screen with the sound stopped.
		await("the main screen", () -> item("Version: 1.0.0") != null);
		assertEquals(Arrays.asList(D2 + " JA", D2 + " NEIN"), sent());
		assertTrue(player().getState() != Player.STARTED);
	}

	@Test
	public void ignoringTheLastSmsEndsTheMidlet() throws Exception {
		start(JAR);
		sms("1.txt", "Fehlalarm");
		awaitAlarm("Fehlalarm");
		press("Ignorieren");
		assertFalse(running());
	}

	@Test
	public void pushLaunchEndsAfterTheLastSms() throws Exception {
		// Written before the start, so the registry lists the inbox as available; this test
		// expects the MIDlet to end once that SMS is answered.
		sms("1.txt", "Einsatz");
		start(JAR);
		awaitAlarm("Einsatz");
		pressButton("Alarm bestätigen");
		await("the MIDlet to end", () -> !running());
		assertEquals(Arrays.asList(D2 + " JA"), sent());
	}

	@Test
	public void alarmPausesAfterTwentyFiveBeeps() throws Exception {
		start(JAR);
		press("Test");
		set("alarmBeepCount", 24);
		await("the pause", () -> (Integer) field("alarmBeepCount") == -1);
		assertEquals(1, field("alarmIntervallCounter"));
		// Two seconds with the count unchanged and no sound show that the pause holds.
		Thread.sleep(2000);
		assertEquals(-1, field("alarmBeepCount"));
		assertTrue(player().getState() != Player.STARTED);
	}

	@Test
	public void alarmDropsTheSmsAfterSixteenRounds() throws Exception {
		startWithTwoSms("2.txt");
		set("alarmIntervallCounter", 15);
		set("alarmBeepCount", 24);
		awaitAlarm("zweiter");
		set("alarmIntervallCounter", 16);
		await("the main screen", () -> item("Version: 1.0.0") != null);
		Object beeps = field("alarmBeepCount");
		// An unchanged count after 1.5 s shows the alarm has stopped.
		Thread.sleep(1500);
		assertEquals(beeps, field("alarmBeepCount"));
	}

	/** A WAV that can't be read, then none at all. */
	@Test
	public void alarmFallsBackToTheToneSequence() throws Exception {
		// One jar whose alarm.wav holds text that is not audio, and one without alarm.wav.
		for (String wav : new String[] { "kein WAV", null }) {
			Path jar = tmp.getRoot().toPath().resolve(wav == null ? "ohne-wav.jar" : "kaputt.jar");
			Files.copy(Paths.get(JAR), jar);
			// Opens the jar copy as a zip file system to rewrite or delete the entry in place.
			try (FileSystem zip = FileSystems.newFileSystem(jar, (ClassLoader) null)) {
				if (wav == null)
					Files.delete(zip.getPath("alarm.wav"));
				else
					Files.write(zip.getPath("alarm.wav"), wav.getBytes());
			}
			start(jar.toString());
			assertFalse(display().getCurrent() instanceof Alert);
			assertTrue(player().getControl("ToneControl") instanceof ToneControl);
			press("Test");
			assertEquals(Player.STARTED, player().getState());
			// Destroyed here so the next round's start finds no MIDlet left running.
			MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
		}
	}

	@Test
	public void replyThatCannotBeSentKeepsTheSms() throws Exception {
		// With the SMSC property cleared, sending the reply fails.
		System.clearProperty(SMSC);
		start(JAR);
		sms("1.txt", "Einsatz");
		awaitAlarm("Einsatz");
		Object message = field("currentMessage");
		pressButton("Alarm bestätigen");
		await("the error alert", () -> display().getCurrent() instanceof Alert);
		assertTrue(((Alert) display().getCurrent()).getString().startsWith("Fehler beim Senden der Antwort"));
		// The failed reply must keep the same message as the current one.
		assertEquals(message, field("currentMessage"));
		assertFalse(new File(tmp.getRoot(), "sent.txt").exists());
		press(Alert.DISMISS_COMMAND.getLabel());
		await("the alarm screen again", () -> item("Einsatz") != null);
	}

	@Test
	public void unreadableSmsShowsAnError() throws Exception {
		start(JAR);
		// A directory where the file should be makes the connection's read throw an IOException.
		new File(inbox, "1.txt").mkdir();
		await("the error alert", () -> display().getCurrent() instanceof Alert);
		assertTrue(((Alert) display().getCurrent()).getString().startsWith("Fehler beim Lesen einer Eingangs-SMS."));
	}

	@Test
	public void serviceNumberFollowsTheSmsc() throws Exception {
		start(JAR);
		// The method is private, so reflection calls it.
		Method number = midlet.getClass().getDeclaredMethod("getAnswerNumberBySMSC", String.class);
		number.setAccessible(true);
		// Each pair is an SMSC and the answer number expected for it; the SMSC also serves as the
		// assertion message.
		String[][] cases = { { "+491600000000", "+4915550000001" }, { "+491722270333", "+4915550000002" },
				{ "01770610000", "+4915550000003" }, { "+491760000000", "+4915550000004" },
				{ "01990000000", "+4915550000001" } };
		for (String[] c : cases)
			assertEquals(c[0], c[1], number.invoke(midlet, c[0]));
	}
}
