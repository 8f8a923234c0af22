package unnamed;

final public class PuzzleException extends RuntimeException {

	public SudokuBoard grid;
	
	/**
	 * The board is marked as having more than one solution whenever it is given.
	 */
	public PuzzleException(SudokuBoard grid) {
		this.grid = grid;
		if (grid != null) {
			grid.setMultipleSolutions(true);
		}
	}
}
