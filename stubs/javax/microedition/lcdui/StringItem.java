// Stand-in for MicroEmulator's StringItem, ahead of it on the classpath: that one ignores the appearance mode, so a
// BUTTON never takes the focus and its default command can't be pressed in the window. Here a BUTTON or HYPERLINK
// takes the focus and shows it inverted; the fire key then runs its default command (MicroEmulator's Form and Item).
package javax.microedition.lcdui;

public class StringItem extends Item {

	private final StringComponent text;

	private final int appearanceMode;

	public StringItem(String label, String text) {
		this(label, text, PLAIN);
	}

	public StringItem(String label, String text, int appearanceMode) {
		super(label);
		this.text = new StringComponent(text);
		this.appearanceMode = appearanceMode;
	}

	public String getText() {
		return text.getText();
	}

	public void setText(String text) {
		this.text.setText(text);
		repaint();
	}

	boolean isFocusable() {
		return appearanceMode != PLAIN;
	}

	int getHeight() {
		return super.getHeight() + text.getHeight();
	}

	int paint(Graphics g) {
		super.paintContent(g);
		g.translate(0, super.getHeight());
		text.invertPaint(hasFocus());
		text.paint(g);
		g.translate(0, -super.getHeight());
		return getHeight();
	}

	/** Scrolls a line at a time through a text taller than the screen, then leaves the item. */
	int traverse(int gameKeyCode, int top, int bottom, boolean action) {
		int line = Font.getDefaultFont().getHeight();
		if (gameKeyCode == Canvas.UP)
			return top > 0 ? -Math.min(line, top) : OUTOFITEM;
		if (gameKeyCode == Canvas.DOWN)
			return bottom < getHeight() ? Math.min(line, getHeight() - bottom) : OUTOFITEM;
		return 0;
	}
}
