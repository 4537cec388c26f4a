package Acos;

import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;

import Pcsc.PcscReader;

/**
 * Commands of the ACOS3 card, sent through its reader. A reply whose status word is not success
 * throws a CardException naming the command and the status word.
 */
public class Acos3 {

	public enum CODE_TYPE {
		IC((byte) 0x07);

		private final byte p1;

		CODE_TYPE(byte p1) {
			this.p1 = p1;
		}
	}

	public enum INTERNAL_FILE {
		MCUID_FILE((byte) 0x00),
		PERSONALIZATION_FILE((byte) 0x02),
		SECURITY_FILE((byte) 0x03),
		ACCOUNT_FILE((byte) 0x05),
		ACCOUNT_SECURITY_FILE((byte) 0x06);

		private final byte id;

		INTERNAL_FILE(byte id) {
			this.id = id;
		}
	}

	private final PcscReader reader;

	public Acos3(PcscReader reader) {
		this.reader = reader;
	}

	public void submitCode(CODE_TYPE codeType, byte[] code) throws CardException {
		send("Submit Code", new CommandAPDU(0x80, 0x20, codeType.p1, 0x00, code));
	}

	public void clearCard() throws CardException {
		// An Ne of 256 goes out as the single Le byte 00, so the log shows 80 30 00 00 00.
		send("Clear Card", new CommandAPDU(0x80, 0x30, 0x00, 0x00, 256));
	}

	public void selectFile(INTERNAL_FILE file) throws CardException {
		// Internal files are selected as FF followed by the file id, so SECURITY_FILE sends FF 03.
		send("Select File", new CommandAPDU(0x80, 0xA4, 0x00, 0x00, new byte[] {(byte) 0xFF, file.id}));
	}

	public void writeRecord(byte record, byte offset, byte[] data) throws CardException {
		send("Write Record", new CommandAPDU(0x80, 0xD2, record, offset, data));
	}

	public byte[] readRecord(byte record, byte offset, byte length) throws CardException {
		// The mask reads length as unsigned, so (byte) 0x80 asks for 128 bytes, not -128. A length
		// of 0 sends no Le at all.
		return send("Read Record", new CommandAPDU(0x80, 0xB2, record, offset, length & 0xFF));
	}

	/**
	 * Returns the reply's data. Success is 90 00, or 91 xx.
	 */
	private byte[] send(String command, CommandAPDU apdu) throws CardException {
		// SW1 0x91 counts as success whatever SW2 is, for example 91 00.
		return Apdu.send(reader, command, apdu, 0x91).getData();
	}
}
