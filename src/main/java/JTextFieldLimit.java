import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Document for a text field that refuses any insert making the text longer than limit. With
 * hexOnly true it also refuses characters that are not hexadecimal digits.
 */
public class JTextFieldLimit extends PlainDocument {

	private static final long serialVersionUID = 1L;
	private final int limit;
	private final boolean hexOnly;

	public JTextFieldLimit(int limit, boolean hexOnly) {
		this.limit = limit;
		this.hexOnly = hexOnly;
	}

	@Override
	public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
		// An insert that would pass limit is dropped whole, not cut short. A null insert is
		// ignored.
		if (str == null || getLength() + str.length() > limit)
			return;
		// One non-hex character refuses the whole insert. An empty string passes.
		if (hexOnly && !str.matches("[0-9A-Fa-f]*"))
			return;
		super.insertString(offset, str, attr);
	}
}
