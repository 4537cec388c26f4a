package Pcsc;

import javax.smartcardio.CardException;

/**
 * Readable text for the failures that the PC/SC layer reports.
 */
public class PcscProvider {

	/**
	 * The system's PC/SC layer names the failure in the message of the exception's cause, such as
	 * SCARD_E_NO_SMARTCARD. Other exceptions keep their own message.
	 */
	public static String getScardErrorMessage(CardException exception) {
		// String.valueOf turns a cause with a null message into "null", because a switch on a null
		// String throws NullPointerException. With no cause, "" matches no case, so the
		// exception's own message is returned.
		String code = exception.getCause() == null ? "" : String.valueOf(exception.getCause().getMessage());
		switch (code) {
		case "SCARD_E_NO_READERS_AVAILABLE":
			return "No smart card reader is available.";
		case "SCARD_E_NO_SERVICE":
			return "The smart card service is not running.";
		case "SCARD_E_NO_SMARTCARD":
			return "No smart card is in the reader.";
		case "SCARD_W_REMOVED_CARD":
			return "The smart card has been removed.";
		case "SCARD_E_SHARING_VIOLATION":
			return "The smart card is in use by another application.";
		case "SCARD_E_READER_UNAVAILABLE":
			return "The reader is not available.";
		case "SCARD_W_UNRESPONSIVE_CARD":
			return "The smart card is not responding.";
		case "SCARD_W_RESET_CARD":
			return "The smart card has been reset.";
		default:
			return exception.getMessage();
		}
	}
}
