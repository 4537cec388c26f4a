package Pcsc;

import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

/**
 * One smart-card reader, reached through the default javax.smartcardio TerminalFactory. Every
 * APDU goes through sendApduCommand, which reports it and its reply to the event handler.
 */
public class PcscReader {

	private ReaderEvent eventHandler;
	private Card card;
	private int index;
	private String protocol;

	public void setEventHandler(ReaderEvent eventHandler) {
		this.eventHandler = eventHandler;
	}

	public ReaderEvent getEventHandler() {
		return eventHandler;
	}

	public String[] listTerminals() throws CardException {
		// Each call asks the default factory again, and connect takes an index into this same list
		// order.
		List<CardTerminal> terminals = TerminalFactory.getDefault().terminals().list();
		String[] names = new String[terminals.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = terminals.get(i).getName();
		return names;
	}

	/**
	 * Connects to the card in the reader at index of listTerminals, "*" for any protocol.
	 */
	public void connect(int index, String protocol) throws CardException {
		card = TerminalFactory.getDefault().terminals().list().get(index).connect(protocol);
		this.index = index;
		this.protocol = protocol;
	}

	/**
	 * Connects again to the reader and protocol of the last connect.
	 */
	public void connect() throws CardException {
		// Before the first connect(index, protocol), this passes index 0 and a null protocol.
		connect(index, protocol);
	}

	/**
	 * Ends the connection and resets the card.
	 */
	public void disconnect() throws CardException {
		// This needs a connected card: with card null it throws NullPointerException. Afterwards
		// isConnectionActive is false.
		card.disconnect(true);
		card = null;
	}

	public boolean isConnectionActive() {
		return card != null;
	}

	public byte[] getAtr() {
		// This also needs a connected card, or it throws NullPointerException.
		return card.getATR().getBytes();
	}

	/**
	 * Sends command on the basic channel and returns the reply, data and status word.
	 */
	public ResponseAPDU sendApduCommand(byte[] command) throws CardException {
		// Without a connection the caller gets a CardException rather than a NullPointerException.
		if (card == null)
			throw new CardException("Reader is not connected");
		// eventHandler must be set first. The command is reported before it is transmitted, so it
		// is logged even when transmit throws. The reply is reported only when one arrives.
		eventHandler.sendCommand(command);
		ResponseAPDU response = card.getBasicChannel().transmit(new CommandAPDU(command));
		eventHandler.receiveCommand(response.getBytes());
		return response;
	}
}
