package StandIn;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.smartcardio.CommandAPDU;

/**
 * Stand-in for an ACOS3 card, not a real device: its internal files as fixed records and the
 * commands that Acos3 sends, SUBMIT CODE (IC), CLEAR CARD, SELECT FILE, READ RECORD and WRITE
 * RECORD. The serial in the MCU-ID file is random per card.
 */
class StandInAcos3 extends StandInTerminal.Chip {

	private static final int MCUID_FILE = 0xFF00;
	private static final int SECURITY_FILE = 0xFF03;
	private static final int CODE_TRIES = 3;

	private final Map<Integer, byte[][]> files = new HashMap<Integer, byte[][]>();
	private byte[][] current;
	private boolean issuerCodeSubmitted;
	private int codeTries = CODE_TRIES;

	StandInAcos3() {
		super(new byte[] {0x3B, (byte) 0xBE, 0x11, 0x00, 0x00, 0x41, 0x01, 0x38, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x01, (byte) 0x90, 0x00});
		byte[] serial = new byte[8];
		new SecureRandom().nextBytes(serial);
		files.put(MCUID_FILE, new byte[][] {serial});
		clear();
	}

	/**
	 * Empties every file but the MCU-ID file: record 0 of the security file, the issuer code, is
	 * 8 zero bytes again.
	 */
	private void clear() {
		files.put(0xFF02, new byte[3][4]);
		files.put(SECURITY_FILE, new byte[14][8]);
		files.put(0xFF05, new byte[8][4]);
		files.put(0xFF06, new byte[8][8]);
		current = null;
	}

	@Override
	byte[] process(CommandAPDU apdu) {
		byte[] data = apdu.getData();
		int record = apdu.getP1();
		int offset = apdu.getP2();
		switch (apdu.getINS()) {
		case 0x20:
			if (apdu.getP1() != 0x07)
				return sw(0x6A86);
			if (codeTries == 0)
				return sw(0x6983);
			issuerCodeSubmitted = Arrays.equals(data, files.get(SECURITY_FILE)[0]);
			codeTries = issuerCodeSubmitted ? CODE_TRIES : codeTries - 1;
			return sw(issuerCodeSubmitted ? 0x9000 : 0x63C0 | codeTries);
		case 0x30:
			if (!issuerCodeSubmitted)
				return sw(0x6982);
			clear();
			return sw(0x9000);
		case 0xA4:
			byte[][] file = data.length == 2 ? files.get((data[0] & 0xFF) << 8 | data[1] & 0xFF) : null;
			if (file == null)
				return sw(0x6A82);
			current = file;
			return sw(0x9000);
		case 0xB2:
			if (current == null)
				return sw(0x6986);
			if (record >= current.length)
				return sw(0x6A83);
			if (offset + apdu.getNe() > current[record].length)
				return sw(0x6700);
			return reply(Arrays.copyOfRange(current[record], offset, offset + apdu.getNe()), 0x9000);
		case 0xD2:
			if (current == null || current == files.get(MCUID_FILE))
				return sw(0x6986);
			if (!issuerCodeSubmitted)
				return sw(0x6982);
			if (record >= current.length)
				return sw(0x6A83);
			if (offset + data.length > current[record].length)
				return sw(0x6700);
			System.arraycopy(data, 0, current[record], offset, data.length);
			return sw(0x9000);
		default:
			return sw(0x6D00);
		}
	}

	@Override
	void reset() {
		issuerCodeSubmitted = false;
		current = null;
	}
}
