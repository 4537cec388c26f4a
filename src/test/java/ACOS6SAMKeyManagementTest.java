/*
 * Drives the key-management window end to end: each test runs main, finds the frame it opened, and
 * works its private fields by reflection, pressing buttons and reading the log text area and text
 * fields. Each click runs on the event thread while the test thread polls for a modal dialog,
 * records its title and message, and disposes it so the click can return. The helpers chain in a
 * fixed order: connect the SAM, load the PIN and master keys, connect the ACOS3 reader, then
 * generate keys. Results are checked against the APDU log and against a second PcscReader that
 * reads the card's files and computes the expected keys with DESede.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import Acos.Acos3;
import Acos.Acos3.CODE_TYPE;
import Acos.Acos3.INTERNAL_FILE;
import AcsCommon.Helper;
import Pcsc.PcscReader;
import Pcsc.ReaderEvent;

/**
 * Each job of the window, started through main and clicked as a user would, on the stand-in
 * readers of stubs/.
 */
class ACOS6SAMKeyManagementTest {

	/**
	 * Sixteen hex digits, 8 bytes; saveKeysWritesCard expects them back as record 1 of the
	 * security file.
	 */
	static final String PIN = "1122334455667788";
	/**
	 * KEY_FIELDS[i] is typed with KEYS[i]; index 0 feeds textFieldGeneratedIssuerCode and indexes
	 * 1 to 6 pair with GENERATED[i - 1].
	 */
	static final String[] KEY_FIELDS = {"textFieldIssuerCode", "textFieldCardKey", "textFieldTerminalKey",
			"textFieldDebitKey", "textFieldCreditKey", "textFieldCertifyKey", "textFieldRevokeDebitKey"};
	/**
	 * Each key is 16 bytes; des3 uses it as the first two DESede parts and repeats its first 8
	 * bytes as the third.
	 */
	static final String[] KEYS = {"0123456789ABCDEF0123456789ABCDEF", "11111111111111112222222222222222",
			"33333333333333334444444444444444", "55555555555555556666666666666666", "77777777777777778888888888888888",
			"9999999999999999AAAAAAAAAAAAAAAA", "BBBBBBBBBBBBBBBBCCCCCCCCCCCCCCCC"};
	/**
	 * Each name has a 3DES twin made by replacing Generated with Generated3Des, expected empty in
	 * DES mode.
	 */
	static final String[] GENERATED = {"textFieldGeneratedCardKey", "textFieldGeneratedTerminalKey",
			"textFieldGeneratedDebitKey", "textFieldGeneratedCreditKey", "textFieldGeneratedCertifyKey",
			"textFieldGeneratedRevokeDebitKey"};

	/**
	 * Found by start among the open frames; its fields are reached through get.
	 */
	ACOS6SAMKeyManagement window;

	@BeforeEach
	void start() throws Exception {
		ACOS6SAMKeyManagement.main(new String[0]);
		// An empty task on the event thread returns only after everything main queued there ahead
		// of it has run, so the frame exists before the search.
		EventQueue.invokeAndWait(() -> {});
		for (Frame frame : Frame.getFrames())
			if (frame instanceof ACOS6SAMKeyManagement)
				window = (ACOS6SAMKeyManagement) frame;
	}

	@AfterEach
	void quit() throws Exception {
		// Runs after every test, pass or fail, so the next start opens its own frame.
		click("buttonQuit");
	}

	@SuppressWarnings("unchecked")
	<T> T get(String name) throws Exception {
		Field field = ACOS6SAMKeyManagement.class.getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(window);
	}

	String log() throws Exception {
		return this.<JTextArea>get("textArea").getText();
	}

	String text(String field) throws Exception {
		return this.<JTextField>get(field).getText();
	}

	void type(String field, String text) throws Exception {
		JTextField textField = get(field);
		// Sets the text on the event thread and waits, so the field holds it before the next click
		// reads it.
		EventQueue.invokeAndWait(() -> textField.setText(text));
	}

	/**
	 * Clicks the button and returns "title: message" of the dialog it showed, closing it, or null.
	 */
	String click(String button) throws Exception {
		AbstractButton target = get(button);
		AtomicBoolean done = new AtomicBoolean();
		// If the click opens a modal dialog, doClick blocks inside it, so done stays false until
		// the loop below closes that dialog.
		EventQueue.invokeLater(() -> {
			target.doClick();
			done.set(true);
		});
		String dialog = null;
		// Polls every 20 ms, at most 500 times, about 10 seconds; if several dialogs appear, only
		// the last message is returned.
		for (int wait = 0; !done.get() && wait < 500; wait++) {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing()) {
					// The dialogs built by JOptionPane hold the pane as the first component of the
					// content pane; any other kind of dialog would throw ClassCastException here.
					JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
					dialog = ((JDialog) w).getTitle() + ": " + pane.getMessage();
					// Disposing ends the modal wait, letting doClick finish and set done.
					w.dispose();
				}
			Thread.sleep(20);
		}
		// Fails when the click is still blocked after the whole wait.
		assertTrue(done.get(), button + " did not finish");
		return dialog;
	}

	void connectSam() throws Exception {
		assertNull(click("btnInitialize"));
		assertNull(click("btnConnect"));
	}

	/**
	 * The PIN and all seven keys must be typed before Initialize SAM; an empty PIN makes it show a
	 * dialog instead.
	 */
	void initializeSam() throws Exception {
		connectSam();
		type("textFieldSAMGlobalPIN", PIN);
		for (int i = 0; i < KEYS.length; i++)
			type(KEY_FIELDS[i], KEYS[i]);
		assertNull(click("btnInitializeSam"));
	}

	void connectAcos() throws Exception {
		assertNull(click("btnInitializeAcos"));
		assertNull(click("btnConnectAcos"));
	}

	/**
	 * Runs the whole chain from the start; des picks the DES radio button, otherwise 3DES, and the
	 * result is the Generate Keys dialog text or null.
	 */
	String generate(boolean des, String pin) throws Exception {
		initializeSam();
		connectAcos();
		type("textFieldACOSCardPIN", pin);
		click(des ? "rdbtnDES" : "rdbtn3des");
		return click("btnGenerateKeys");
	}

	/**
	 * The ACOS3 card through a reader of the test's own, sharing the window's connection.
	 */
	static Acos3 card() throws Exception {
		// The new reader needs its own ReaderEvent, because sendApduCommand calls the event
		// handler on every APDU.
		PcscReader reader = new PcscReader();
		reader.setEventHandler(new ReaderEvent());
		String[] readers = reader.listTerminals();
		// Connects to the reader whose name contains PICC; if none matches, the returned Acos3
		// throws "Reader is not connected" on its first command.
		for (int i = 0; i < readers.length; i++)
			if (readers[i].contains("PICC"))
				reader.connect(i, "*");
		return new Acos3(reader);
	}

	/**
	 * ECB with a 24-byte key K1 K2 K1: for KEYS[1] that is 1111111111111111 2222222222222222
	 * 1111111111111111. NoPadding needs data in multiples of 8 bytes; returns unspaced hex.
	 */
	static String des3(String key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Helper.getBytes(key + key.substring(0, 16)), "DESede"));
		return Helper.byteAsString(cipher.doFinal(data), false);
	}

	@Test
	void startShowsProgramReady() throws Exception {
		assertTrue(this.<JFrame>get("frame").isShowing());
		// Each log line ends in CRLF.
		assertEquals("Program Ready\r\n", log());
	}

	@Test
	void initializeListsReadersWithSamSelected() throws Exception {
		assertNull(click("btnInitialize"));
		JComboBox<String> readers = get("comboBoxReader");
		// Exactly two readers, with the SAM one selected first.
		assertEquals(2, readers.getItemCount());
		assertTrue(((String) readers.getSelectedItem()).contains("SAM"));
	}

	@Test
	void connectEnablesMasterKeys() throws Exception {
		connectSam();
		assertTrue(log().contains("Successfully connected to Stand-in Dual Reader SAM 0"));
		assertTrue(this.<JTextField>get("textFieldSAMGlobalPIN").isEnabled());
	}

	@Test
	void initializeSamLoadsKeysAndRefusesEmptyPin() throws Exception {
		connectSam();
		// With the PIN empty only the dialog appears and no APDU is logged.
		assertEquals("Message: Please key-in numeric value for SAM Global PIN", click("btnInitializeSam"));
		assertFalse(log().contains("<<"));

		initializeSam();
		String log = log();
		// Clear Card asks for 256 bytes, which a short APDU encodes as Le 00.
		assertTrue(log.contains("<< 80 30 00 00 00\r\n>> 90 00"));
		// Pieces minus one gives the number of Create File commands: four.
		assertEquals(4, log.split("<< 00 E0 00 00").length - 1);
		// Lc 0A is 10 bytes: 01 88 followed by the eight PIN bytes, written to record 1 with P2
		// 04.
		assertTrue(log.contains("<< 00 DC 01 04 0A 01 88 11 22 33 44 55 66 77 88\r\n>> 90 00"));
		for (int i = 0; i < KEYS.length; i++)
			assertTrue(log.contains("<< 00 E2 00 00 16 " + (81 + i) + " 03 FF FF 88 00 "
					+ Helper.byteAsString(Helper.getBytes(KEYS[i]), true) + "\r\n>> 90 00"));
		// Equal piece counts mean every command sent got 90 00.
		assertEquals(log.split("<<").length, log.split(">> 90 00").length);
	}

	@Test
	void connectAcosNamesAcos3Only() throws Exception {
		assertNull(click("btnInitializeAcos"));
		JComboBox<String> readers = get("comboBoxReaderAcos");
		assertTrue(((String) readers.getSelectedItem()).contains("PICC"));
		int picc = readers.getSelectedIndex();
		// With two readers, 1 - picc selects the other one, the SAM, whose card is not named
		// ACOS3.
		EventQueue.invokeAndWait(() -> readers.setSelectedIndex(1 - picc));
		assertEquals("Failed: Card not supported. Please use ACOS3 card.\r\n", click("btnConnectAcos"));

		EventQueue.invokeAndWait(() -> readers.setSelectedIndex(picc));
		assertNull(click("btnConnectAcos"));
		assertTrue(log().contains("Chip Type: ACOS3"));
		// Save Keys stays disabled until keys have been generated.
		assertFalse(this.<AbstractButton>get("btnSaveKeys").isEnabled());
	}

	@ParameterizedTest
	@ValueSource(booleans = {true, false})
	void generateKeysDerivesFromSerial(boolean des) throws Exception {
		assertNull(generate(des, PIN));
		Acos3 card = card();
		card.selectFile(INTERNAL_FILE.MCUID_FILE);
		// The serial is record 0 of the MCU-ID file, 8 bytes.
		byte[] serial = card.readRecord((byte) 0, (byte) 0, (byte) 8);
		// Bitwise complement, so 0x01 becomes 0xFE; the 3DES fields hold each key applied to it.
		byte[] complement = new byte[8];
		for (int i = 0; i < 8; i++)
			complement[i] = (byte) ~serial[i];
		assertEquals(Helper.byteAsString(serial, true), text("textFieldCardSerialNumber"));
		// Only the issuer code field is shown as spaced hex; the other generated fields are
		// unspaced.
		assertEquals(Helper.byteAsString(Helper.getBytes(des3(KEYS[0], serial)), true), text("textFieldGeneratedIssuerCode"));
		for (int i = 0; i < GENERATED.length; i++) {
			assertEquals(des3(KEYS[i + 1], serial), text(GENERATED[i]));
			assertEquals(des ? "" : des3(KEYS[i + 1], complement), text(GENERATED[i].replace("Generated", "Generated3Des")));
		}
		// The SAM answered Generate Key with 61 08, and the window fetched the 8 key bytes with
		// GET RESPONSE.
		assertTrue(log().contains(">> 61 08\r\n<< 00 C0 00 00 08\r\n"));
		assertTrue(this.<AbstractButton>get("btnSaveKeys").isEnabled());
	}

	@Test
	void generateKeysWithWrongPinFails() throws Exception {
		// The wrong PIN gets 63 C2, and the dialog shows the CardException message as it stands.
		assertEquals("Failed: Verify failed: 63 C2", generate(true, "8877665544332211"));
		assertFalse(this.<AbstractButton>get("btnSaveKeys").isEnabled());
	}

	@ParameterizedTest
	@ValueSource(booleans = {true, false})
	void saveKeysWritesCard(boolean des) throws Exception {
		assertNull(generate(des, PIN));
		// Empties the log so that only the writes of Save Keys are counted.
		click("buttonClear");
		// The keys are saved with the algorithm they were generated with, whatever is chosen since.
		click(des ? "rdbtn3des" : "rdbtnDES");
		assertNull(click("btnSaveKeys"));
		// Every record write is logged with its 90 00: personalization, security, account security, account.
		String[] writes = log().split("<< 80 D2");
		// DES gives 17 record writes and 3DES 23; the six extra are security records 0C and 0D and
		// account security records 4 to 7.
		assertEquals(des ? 17 : 23, writes.length - 1);
		for (int i = 1; i < writes.length; i++)
			assertTrue(writes[i].contains(">> 90 00"));
		Acos3 card = card();
		card.selectFile(INTERNAL_FILE.PERSONALIZATION_FILE);
		// Only the first byte differs: FD for DES, FF for 3DES.
		assertEquals(des ? "FD400000" : "FF400000", Helper.byteAsString(card.readRecord((byte) 0, (byte) 0, (byte) 4), false));
		card.selectFile(INTERNAL_FILE.SECURITY_FILE);
		// Security records 0 to 3: issuer code, PIN, card key, terminal key.
		String[] security = {text("textFieldGeneratedIssuerCode").replace(" ", ""), PIN, text(GENERATED[0]), text(GENERATED[1])};
		for (int i = 0; i < security.length; i++)
			assertEquals(security[i], Helper.byteAsString(card.readRecord((byte) i, (byte) 0, (byte) 8), false));
		// Records 0C and 0D hold the 3DES card and terminal keys, or zeros with DES.
		assertEquals(des ? "0000000000000000" : text("textFieldGenerated3DesCardKey"), Helper.byteAsString(card.readRecord((byte) 0x0C, (byte) 0, (byte) 8), false));
		assertEquals(des ? "0000000000000000" : text("textFieldGenerated3DesTerminalKey"), Helper.byteAsString(card.readRecord((byte) 0x0D, (byte) 0, (byte) 8), false));
		card.selectFile(INTERNAL_FILE.ACCOUNT_SECURITY_FILE);
		// Records cycle debit, credit, certify, revoke-debit twice; with DES, 0 to 3 hold the keys
		// and 4 to 7 zeros, with 3DES, 0 to 3 hold the 3DES twins and 4 to 7 the plain keys.
		for (int i = 0; i < 8; i++) {
			String field = GENERATED[2 + i % 4];
			String expected = des && i >= 4 ? "0000000000000000" : text(des || i >= 4 ? field : field.replace("Generated", "Generated3Des"));
			assertEquals(expected, Helper.byteAsString(card.readRecord((byte) i, (byte) 0, (byte) 8), false));
		}
		card.selectFile(INTERNAL_FILE.ACCOUNT_FILE);
		String[] account = {"00000000", "00000100", "00000000", "00000100", "98967F00", "00000000", "00000000", "00000000"};
		for (int i = 0; i < account.length; i++)
			assertEquals(account[i], Helper.byteAsString(card.readRecord((byte) i, (byte) 0, (byte) 4), false));
		// Back to a blank card with the issuer code of zeros, as the next Save Keys expects.
		card.submitCode(CODE_TYPE.IC, Helper.getBytes(security[0]));
		// Clear Card works only after the issuer code is submitted; otherwise the card answers 69
		// 82.
		card.clearCard();
	}

	@Test
	void clearResetAndQuit() throws Exception {
		connectSam();
		connectAcos();
		assertNull(click("buttonClear"));
		// Clear empties the log fully, without Program Ready.
		assertEquals("", log());

		// Reset drops both connections and returns the window to its start state.
		assertNull(click("buttonReset"));
		assertFalse(this.<PcscReader>get("samControl").isConnectionActive());
		assertFalse(this.<PcscReader>get("piccControl").isConnectionActive());
		assertEquals("Program Ready\r\n", log());
		assertEquals(0, this.<JComboBox<String>>get("comboBoxReader").getItemCount());
		assertTrue(this.<AbstractButton>get("btnInitialize").isEnabled());
		assertFalse(this.<AbstractButton>get("buttonReset").isEnabled());
		assertFalse(this.<JTextField>get("textFieldACOSCardPIN").isEnabled());

		assertNull(click("buttonQuit"));
		// Quit disposes the frame; the AfterEach Quit then runs on the disposed frame.
		assertFalse(this.<JFrame>get("frame").isDisplayable());
	}
}
