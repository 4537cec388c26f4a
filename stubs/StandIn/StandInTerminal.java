/*
 * Imitates a javax.smartcardio reader whose one card answers each APDU through a Chip.
 */
package StandIn;

import java.nio.ByteBuffer;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.CardTerminal;

/**
 * Stand-in for one PC/SC reader with a card always inserted, not a real device. Connecting while
 * connected hands back the same connection; disconnecting with reset resets the card.
 */
public class StandInTerminal extends CardTerminal {

	/**
	 * A stand-in card: its ATR, and the reply with status word to each APDU.
	 */
	abstract static class Chip {
		final byte[] atr;

		Chip(byte[] atr) {
			this.atr = atr;
		}

		abstract byte[] process(CommandAPDU apdu);

		/** Forgets submitted codes and verified PINs and selects the root again. */
		abstract void reset();

		static byte[] reply(byte[] data, int sw) {
			byte[] reply = new byte[data.length + 2];
			System.arraycopy(data, 0, reply, 0, data.length);
			reply[data.length] = (byte) (sw >> 8);
			reply[data.length + 1] = (byte) sw;
			return reply;
		}

		static byte[] sw(int sw) {
			return reply(new byte[0], sw);
		}
	}

	private final String name;
	private final Chip chip;
	private Connection connection;

	StandInTerminal(String name, Chip chip) {
		this.name = name;
		this.chip = chip;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * This stub ignores the protocol argument, and getProtocol always reports T=1, whereas
	 * javax.smartcardio connects with the requested protocol or throws.
	 */
	@Override
	public synchronized Card connect(String protocol) {
		if (connection == null)
			connection = new Connection();
		return connection;
	}

	@Override
	public boolean isCardPresent() {
		return true;
	}

	@Override
	public boolean waitForCardPresent(long timeout) {
		return true;
	}

	@Override
	public boolean waitForCardAbsent(long timeout) {
		return false;
	}

	private class Connection extends Card {

		private boolean open = true;

		private final CardChannel channel = new CardChannel() {
			@Override
			public Card getCard() {
				return Connection.this;
			}

			@Override
			public int getChannelNumber() {
				return 0;
			}

			@Override
			public ResponseAPDU transmit(CommandAPDU command) {
				synchronized (StandInTerminal.this) {
					if (!open)
						throw new IllegalStateException("Card has been disconnected");
					return new ResponseAPDU(chip.process(command));
				}
			}

			@Override
			public int transmit(ByteBuffer command, ByteBuffer response) {
				throw new UnsupportedOperationException();
			}

			@Override
			public void close() {
				throw new IllegalStateException("The basic channel cannot be closed");
			}
		};

		@Override
		public ATR getATR() {
			return new ATR(chip.atr);
		}

		@Override
		public String getProtocol() {
			return "T=1";
		}

		@Override
		public CardChannel getBasicChannel() {
			return channel;
		}

		@Override
		public CardChannel openLogicalChannel() {
			throw new UnsupportedOperationException();
		}

		/**
		 * Empty in this stub, whereas javax.smartcardio gives this connection exclusive access to
		 * the card.
		 */
		@Override
		public void beginExclusive() {
		}

		@Override
		public void endExclusive() {
		}

		@Override
		public byte[] transmitControlCommand(int controlCode, byte[] command) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void disconnect(boolean reset) {
			synchronized (StandInTerminal.this) {
				if (!open)
					return;
				if (reset)
					chip.reset();
				open = false;
				connection = null;
			}
		}
	}
}
