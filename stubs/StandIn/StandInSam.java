package StandIn;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.smartcardio.CommandAPDU;

/**
 * Stand-in for an ACOS6 SAM, not a real device: a file tree and the commands that Acos6 sends,
 * CLEAR CARD, CREATE FILE, SELECT FILE, UPDATE RECORD, APPEND RECORD, VERIFY, GENERATE KEY and
 * GET RESPONSE.
 */
class StandInSam extends StandInTerminal.Chip {

	private static class File {
		final int id;
		final boolean dedicated;
		final int maxRecords;
		File parent;
		final List<File> children = new ArrayList<File>();
		final List<byte[]> records = new ArrayList<byte[]>();

		File(int id, boolean dedicated, int maxRecords) {
			this.id = id;
			this.dedicated = dedicated;
			this.maxRecords = maxRecords;
		}

		File dedicatedFile() {
			return dedicated ? this : parent;
		}
	}

	private static final int PIN_TRIES = 3;

	private File root;
	private File current;
	private boolean verified;
	private int pinTries = PIN_TRIES;
	private byte[] pending;

	StandInSam() {
		super(new byte[] {0x3B, (byte) 0xBE, 0x18, 0x00, 0x00, 0x41, 0x06, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00, (byte) 0x90, 0x00});
	}

	@Override
	byte[] process(CommandAPDU apdu) {
		byte[] data = apdu.getData();
		switch (apdu.getINS()) {
		case 0x30:
			root = current = null;
			verified = false;
			pinTries = PIN_TRIES;
			return sw(0x9000);
		case 0xE0:
			return createFile(data);
		case 0xA4:
			File file = data.length == 2 ? find(root, (data[0] & 0xFF) << 8 | data[1] & 0xFF) : null;
			if (file == null)
				return sw(0x6A82);
			current = file;
			return sw(0x9000);
		case 0xDC:
		case 0xE2:
			return writeRecord(apdu.getINS() == 0xE2 ? -1 : apdu.getP1(), data);
		case 0x20:
			return verify(apdu.getP2(), data);
		case 0x88:
			return generateKey(apdu.getP1(), apdu.getP2(), data);
		case 0xC0:
			if (pending == null)
				return sw(0x6985);
			byte[] key = pending;
			pending = null;
			return reply(key, 0x9000);
		default:
			return sw(0x6D00);
		}
	}

	@Override
	void reset() {
		verified = false;
		pending = null;
		current = root;
	}

	/**
	 * The FCP (tag 62) gives the file id in tag 83 and the descriptor in tag 82: a DF when its
	 * first byte has bits 0x38 set, else a record file whose bytes from the fifth on count its
	 * records. The new file goes under the current DF and becomes the current file.
	 */
	private byte[] createFile(byte[] fcp) {
		int id = -1;
		boolean dedicated = false;
		int maxRecords = 0;
		for (int i = 2; i + 1 < fcp.length; i += 2 + (fcp[i + 1] & 0xFF)) {
			byte[] value = Arrays.copyOfRange(fcp, i + 2, Math.min(fcp.length, i + 2 + (fcp[i + 1] & 0xFF)));
			if ((fcp[i] & 0xFF) == 0x83 && value.length == 2)
				id = (value[0] & 0xFF) << 8 | value[1] & 0xFF;
			if ((fcp[i] & 0xFF) == 0x82) {
				dedicated = (value[0] & 0x38) == 0x38;
				for (int j = 4; j < value.length; j++)
					maxRecords = maxRecords << 8 | value[j] & 0xFF;
			}
		}
		if (id < 0)
			return sw(0x6A80);
		File file = new File(id, dedicated, maxRecords);
		if (root == null)
			root = file;
		else {
			file.parent = current.dedicatedFile();
			if (find(file.parent, id) != null)
				return sw(0x6A89);
			file.parent.children.add(file);
		}
		current = file;
		return sw(0x9000);
	}

	private static File find(File from, int id) {
		if (from == null || from.id == id)
			return from;
		for (File child : from.children) {
			File found = find(child, id);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * Appends data to the current record file when record is -1, else sets record (from 1).
	 */
	private byte[] writeRecord(int record, byte[] data) {
		if (current == null || current.dedicated)
			return sw(0x6986);
		List<byte[]> records = current.records;
		boolean append = record < 0;
		if (append)
			record = records.size() + 1;
		if (record < 1 || record > current.maxRecords)
			return sw(append ? 0x6A84 : 0x6A83);
		while (records.size() < record)
			records.add(new byte[0]);
		records.set(record - 1, data);
		return sw(0x9000);
	}

	/**
	 * The record of the current DF or one above it whose first byte is reference: under it are
	 * the PIN (bytes 2 to 9) and the keys (bytes 6 to 21).
	 */
	private byte[] findRecord(int reference) {
		for (File df = current == null ? null : current.dedicatedFile(); df != null; df = df.parent)
			for (File ef : df.children)
				for (byte[] record : ef.records)
					if (record.length > 0 && (record[0] & 0xFF) == reference)
						return record;
		return null;
	}

	private byte[] verify(int reference, byte[] pin) {
		byte[] record = findRecord(reference);
		if (record == null || record.length < 10)
			return sw(0x6A88);
		if (pinTries == 0)
			return sw(0x6983);
		verified = Arrays.equals(pin, Arrays.copyOfRange(record, 2, 10));
		pinTries = verified ? PIN_TRIES : pinTries - 1;
		return sw(verified ? 0x9000 : 0x63C0 | pinTries);
	}

	/**
	 * Encrypts the 8 data bytes with two-key triple DES under the master key keyId.
	 */
	private byte[] generateKey(int size, int keyId, byte[] data) {
		if (!verified)
			return sw(0x6982);
		if (size != 0x00 || data.length != 8)
			return sw(0x6A86);
		byte[] record = findRecord(keyId);
		if (record == null || record.length < 22)
			return sw(0x6A88);
		byte[] key = new byte[24];
		System.arraycopy(record, 6, key, 0, 16);
		System.arraycopy(record, 6, key, 16, 8);
		try {
			Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
			pending = cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			return sw(0x6F00);
		}
		return sw(0x6108);
	}
}
