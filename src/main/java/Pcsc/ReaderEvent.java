package Pcsc;

import java.util.ArrayList;
import java.util.List;

import AcsCommon.Helper;

/**
 * Tells its listeners of each APDU a PcscReader sends and of each reply it receives.
 */
public class ReaderEvent {

	public interface TransmitApduHandler {
		void onSendCommand(TransmitApduEventArg arg);
		void onReceiveCommand(TransmitApduEventArg arg);
	}

	/**
	 * The bytes of one command, or of one reply with its status word.
	 */
	public static class TransmitApduEventArg {
		private final byte[] data;

		public TransmitApduEventArg(byte[] data) {
			this.data = data;
		}

		public String getAsString(boolean spaced) {
			return Helper.byteAsString(data, spaced);
		}
	}

	/**
	 * Listeners are told in the order they were added.
	 */
	private final List<TransmitApduHandler> listeners = new ArrayList<TransmitApduHandler>();

	public void addEventListener(TransmitApduHandler listener) {
		listeners.add(listener);
	}

	/**
	 * These methods are package-private, so only classes of Pcsc, such as PcscReader, raise these
	 * events.
	 */
	void sendCommand(byte[] command) {
		for (TransmitApduHandler listener : listeners)
			listener.onSendCommand(new TransmitApduEventArg(command));
	}

	void receiveCommand(byte[] reply) {
		for (TransmitApduHandler listener : listeners)
			listener.onReceiveCommand(new TransmitApduEventArg(reply));
	}
}
