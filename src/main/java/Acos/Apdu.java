package Acos;

import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import Pcsc.PcscReader;

/**
 * The status-word rule of Acos3 and Acos6: success is 90 00 or, per card, one more SW1.
 */
final class Apdu {

	/**
	 * Sends apdu through reader and returns the reply, or throws a CardException naming command
	 * and the status word.
	 */
	static ResponseAPDU send(PcscReader reader, String command, CommandAPDU apdu, int successSw1) throws CardException {
		ResponseAPDU response = reader.sendApduCommand(apdu.getBytes());
		// This throws only when both tests fail. 90 00 passes, and so does any SW2 after
		// successSw1, such as 61 08 with 0x61.
		if (response.getSW() != 0x9000 && response.getSW1() != successSw1)
			throw new CardException(command + " failed: " + String.format("%02X %02X", response.getSW1(), response.getSW2()));
		return response;
	}
}
