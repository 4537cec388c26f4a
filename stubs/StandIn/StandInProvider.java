package StandIn;

import java.security.Provider;
import java.util.List;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

/**
 * Stand-in for the system's PC/SC readers, not a real device: a javax.smartcardio provider whose
 * TerminalFactory type "StandIn" lists a reader holding a stand-in ACOS6 SAM and one holding a
 * stand-in ACOS3 card. What the cards hold lasts as long as the process.
 */
public class StandInProvider extends Provider {

	private static final long serialVersionUID = 1L;

	static final List<CardTerminal> TERMINALS = List.of(
			new StandInTerminal("Stand-in Dual Reader SAM 0", new StandInSam()),
			new StandInTerminal("Stand-in Dual Reader PICC 0", new StandInAcos3()));

	public StandInProvider() {
		super("StandIn", "1.0", "Stand-in smart-card readers");
		put("TerminalFactory.StandIn", Factory.class.getName());
	}

	public static class Factory extends TerminalFactorySpi {

		public Factory(Object parameters) {
		}

		@Override
		protected CardTerminals engineTerminals() {
			return new CardTerminals() {
				@Override
				public List<CardTerminal> list(State state) {
					return state == State.ALL || state == State.CARD_PRESENT ? TERMINALS : List.of();
				}

				@Override
				public boolean waitForChange(long timeout) {
					// This returns false at once, while the real method waits up to timeout for a
					// change.
					return false;
				}
			};
		}
	}
}
