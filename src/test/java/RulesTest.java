/*
 * Tests the rules the window relies on, without any window: hex conversion, the length and hex
 * checks of JTextFieldLimit, naming a card from its ATR, PC/SC message mapping, and status-word
 * handling. ScriptedReader overrides sendApduCommand, so Acos3 and Acos6 run against a fixed queue
 * of replies, and each test compares the hex of every command sent with an expected list.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.ResponseAPDU;

import org.junit.jupiter.api.Test;

import Acos.Acos3;
import Acos.Acos3.INTERNAL_FILE;
import Acos.Acos6;
import Acos.Acos6.GENERATE_KEY_SIZE;
import AcsCommon.Helper;
import Pcsc.CardSelector;
import Pcsc.PcscProvider;
import Pcsc.PcscReader;

/**
 * The rules the window's jobs rest on: hex text, card names, PC/SC messages and status words.
 */
class RulesTest {

	/**
	 * A reader that records the commands and answers each with the next of the given replies.
	 */
	static class ScriptedReader extends PcscReader {
		/**
		 * Spaced hex of each command, in the order sent.
		 */
		final List<String> sent = new ArrayList<String>();
		/**
		 * Used from the front; remove throws NoSuchElementException once the replies run out.
		 */
		final Deque<String> replies;

		ScriptedReader(String... replies) {
			this.replies = new ArrayDeque<String>(Arrays.asList(replies));
		}

		@Override
		public ResponseAPDU sendApduCommand(byte[] command) {
			sent.add(Helper.byteAsString(command, true));
			// The last two bytes of the reply become the status word, so "61 08" has no data.
			return new ResponseAPDU(Helper.getBytes(replies.remove(), " "));
		}
	}

	@Test
	void helperParsesAndPrintsHex() {
		byte[] bytes = {0x01, 0x02, (byte) 0xA0, (byte) 0xFF};
		// Lower-case digits parse as well, since parseInt with radix 16 accepts them.
		assertArrayEquals(bytes, Helper.getBytes("0102a0FF"));
		assertArrayEquals(bytes, Helper.getBytes("01 02 A0 FF", " "));
		assertEquals("01 02 A0 FF", Helper.byteAsString(bytes, true));
		assertEquals("0102A0FF", Helper.byteAsString(bytes, false));
		assertArrayEquals(bytes, Helper.getBytes(Helper.byteAsString(bytes, true), " "));
		assertThrows(NumberFormatException.class, () -> Helper.getBytes("0G"));
	}

	@Test
	void textFieldLimitRefusesLongerText() throws Exception {
		JTextFieldLimit document = new JTextFieldLimit(4, false);
		// hexOnly is false, so G passes and only the length is checked.
		document.insertString(0, "01G3", null);
		// A fifth character would pass limit 4, so it is dropped without an exception.
		document.insertString(4, "4", null);
		assertEquals("01G3", document.getText(0, document.getLength()));
		document.remove(0, 4);
		// An insert longer than the limit is refused whole, not cut short.
		document.insertString(0, "01234", null);
		assertEquals(0, document.getLength());
	}

	@Test
	void cardSelectorNamesAcos3FromAtr() {
		CardSelector selector = new CardSelector(new PcscReader());
		// The historical bytes begin 41 01 here, 41 06 in the second ATR, and the third ATR has
		// none.
		assertEquals("ACOS3", selector.getCardNameOnRid(Helper.getBytes("3BBE110000410138000000000000000001900000")));
		assertEquals("Unknown", selector.getCardNameOnRid(Helper.getBytes("3BBE180000410600000000000000000000900000")));
		assertEquals("Unknown", selector.getCardNameOnRid(Helper.getBytes("3B00")));
	}

	@Test
	void pcscProviderExplainsCodes() {
		assertEquals("No smart card is in the reader.",
				PcscProvider.getScardErrorMessage(new CardException("connect() failed", new Exception("SCARD_E_NO_SMARTCARD"))));
		// An unknown code falls back to the outer message.
		assertEquals("connect() failed",
				PcscProvider.getScardErrorMessage(new CardException("connect() failed", new Exception("SCARD_F_UNKNOWN"))));
		// With no cause the message is returned unchanged.
		assertEquals("Verify failed: 63 C2", PcscProvider.getScardErrorMessage(new CardException("Verify failed: 63 C2")));
	}

	@Test
	void acos3ChecksStatusWords() throws Exception {
		// 91 00 counts as success for ACOS3; 69 82 does not.
		ScriptedReader reader = new ScriptedReader("91 00", "69 82");
		Acos3 acos3 = new Acos3(reader);
		acos3.selectFile(INTERNAL_FILE.SECURITY_FILE);
		CardException error = assertThrows(CardException.class, () -> acos3.writeRecord((byte) 1, (byte) 0, new byte[] {0x12}));
		assertEquals("Write Record failed: 69 82", error.getMessage());
		// Select File sends FF before the file id; the failing write was still sent once.
		assertEquals(List.of("80 A4 00 00 02 FF 03", "80 D2 01 00 01 12"), reader.sent);
	}

	@Test
	void acos6GenerateKeyFetchesResponse() throws Exception {
		byte[] serial = Helper.getBytes("0102030405060708");
		// Only the first Generate Key gets 61 08 and so a GET RESPONSE; the second returns its
		// data with 90 00, and 6A 82 answers Select File.
		ScriptedReader reader = new ScriptedReader("61 08", "A1 A2 A3 A4 A5 A6 A7 A8 90 00", "B1 B2 B3 B4 B5 B6 B7 B8 90 00", "6A 82");
		Acos6 acos6 = new Acos6(reader);
		assertEquals("A1A2A3A4A5A6A7A8", Helper.byteAsString(acos6.generateKey(GENERATE_KEY_SIZE.EIGHT_BYTE, (byte) 0x82, serial), false));
		assertEquals("B1B2B3B4B5B6B7B8", Helper.byteAsString(acos6.generateKey(GENERATE_KEY_SIZE.EIGHT_BYTE, (byte) 0x83, serial), false));
		assertEquals(List.of("80 88 00 82 08 01 02 03 04 05 06 07 08", "00 C0 00 00 08", "80 88 00 83 08 01 02 03 04 05 06 07 08"), reader.sent);
		CardException error = assertThrows(CardException.class, () -> acos6.selectFile(new byte[] {0x11, 0x00}));
		assertEquals("Select File failed: 6A 82", error.getMessage());
	}
}
