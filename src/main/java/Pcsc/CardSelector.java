package Pcsc;

import javax.smartcardio.ATR;

/**
 * Names the card in a reader from its ATR.
 */
public class CardSelector {

	public CardSelector(PcscReader reader) {
	}

	/**
	 * "ACOS3" when the ATR's historical bytes start with the maker's mark 0x41 and the ACOS3 chip
	 * type 0x01, otherwise "Unknown".
	 */
	public String getCardNameOnRid(byte[] atr) {
		byte[] historical = new ATR(atr).getHistoricalBytes();
		// ATRs with fewer than two historical bytes, like 3B 00, give Unknown.
		if (historical.length >= 2 && historical[0] == 0x41 && historical[1] == 0x01)
			return "ACOS3";
		return "Unknown";
	}
}
