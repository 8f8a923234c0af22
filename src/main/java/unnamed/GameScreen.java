/*
 * Connects a midlet and its current board to storage. Saving writes the given name onto the board
 * as its label before storing it, while loading, listing and deleting go straight to Storage.
 * goBack and openBoard hand control to the midlet, and the title shows the board's label whenever
 * a board is set.
 */
package unnamed;

import de.seldadex.kakuro.midlet.KakuroMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Display;

public final class GameScreen extends GameCanvas {

	private KakuroMidlet midlet;
	private SudokuBoard board;

	public final boolean deleteSaved(String storeName) {
		return Storage.deleteStore(storeName);
	}

	public GameScreen(final KakuroMidlet midlet, final SudokuBoard board) {
		super(Display.getDisplay(midlet), true);
		this.midlet = midlet;
		this.board = board;
	}

	public final void goBack() {
		this.midlet.returnToMenu();
	}

	public final void openBoard(Object board) {
		this.midlet.setBoardAndMenu((SudokuBoard) board);
	}

	public final Vector listSaved() {
		return Storage.listStoreNames();
	}

	public final Object loadBoard(String name) {
		return Storage.loadGrid(name);
	}

	public final boolean saveBoard(String name) {
		if(board == null) return false;
		board.setLabel(name);
		return Storage.saveGrid(board, name);
	}

	public final String getTitle() {
		if(board != null) {
			return board.getLabel();
		}
		return super.getTitle();
	}
}
