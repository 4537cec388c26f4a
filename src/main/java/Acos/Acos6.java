package Acos;

import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import Pcsc.PcscReader;

/**
 * Commands of the ACOS6 SAM, sent through its reader. A reply whose status word is not success
 * throws a CardException naming the command and the status word.
 */
public class Acos6 {

	public enum GENERATE_KEY_SIZE {
		EIGHT_BYTE((byte) 0x00);

		private final byte p1;

		GENERATE_KEY_SIZE(byte p1) {
			this.p1 = p1;
		}
	}

	public enum RECORD_REFERENCE {
		RECORD_INDEX((byte) 0x04);

		private final byte p2;

		RECORD_REFERENCE(byte p2) {
			this.p2 = p2;
		}
	}

	private final PcscReader reader;

	public Acos6(PcscReader reader) {
		this.reader = reader;
	}

	public void clearCard() throws CardException {
		// Ne 256 is sent as the Le byte 00, giving 80 30 00 00 00.
		send("Clear Card", new CommandAPDU(0x80, 0x30, 0x00, 0x00, 256));
	}

	public void createFile(byte[] fcp) throws CardException {
		send("Create File", new CommandAPDU(0x00, 0xE0, 0x00, 0x00, fcp));
	}

	/**
	 * The offset bytes, if any, go before data.
	 */
	public void updateRecord(byte record, byte[] offset, RECORD_REFERENCE reference, byte[] data) throws CardException {
		// An empty offset sends data alone. Otherwise the body is offset then data, so offset {01}
		// with data {AA BB} gives 01 AA BB.
		byte[] body = new byte[offset.length + data.length];
		System.arraycopy(offset, 0, body, 0, offset.length);
		System.arraycopy(data, 0, body, offset.length, data.length);
		// P1 is the record number and P2 the reference, 04 for RECORD_INDEX.
		send("Update Record", new CommandAPDU(0x00, 0xDC, record, reference.p2, body));
	}

	public void appendRecord(byte[] data) throws CardException {
		send("Append Record", new CommandAPDU(0x00, 0xE2, 0x00, 0x00, data));
	}

	public void selectFile(byte[] fileId) throws CardException {
		send("Select File", new CommandAPDU(0x00, 0xA4, 0x00, 0x00, fileId));
	}

	public void verify(byte reference, byte[] pin) throws CardException {
		send("Verify", new CommandAPDU(0x00, 0x20, 0x00, reference, pin));
	}

	/**
	 * Has the SAM derive a key from the master key keyId and data. A 61 xx reply is followed by
	 * GET RESPONSE for the xx bytes of the key.
	 */
	public byte[] generateKey(GENERATE_KEY_SIZE size, byte keyId, byte[] data) throws CardException {
		ResponseAPDU response = send("Generate Key", new CommandAPDU(0x80, 0x88, size.p1, keyId, data));
		// A 90 00 reply returns its data as it came, which may be empty.
		if (response.getSW1() != 0x61)
			return response.getData();
		// This is built from raw bytes, so Le is SW2 itself: 61 08 gives 00 C0 00 00 08. An SW2 of
		// 00 would ask for 256 bytes.
		return send("Get Response", new CommandAPDU(new byte[] {0x00, (byte) 0xC0, 0x00, 0x00, (byte) response.getSW2()})).getData();
	}

	/**
	 * Success is 90 00, or 61 xx when the reply waits for GET RESPONSE.
	 */
	private ResponseAPDU send(String command, CommandAPDU apdu) throws CardException {
		// A 61 xx reply to any command passes, but only generateKey fetches the waiting bytes.
		return Apdu.send(reader, command, apdu, 0x61);
	}
}
