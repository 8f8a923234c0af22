package unnamed;

import java.util.Random;

/**
 * Cell values above zero are open and zero or below are blocked. Index 0 in each dimension is a
 * border that fill and removal never touch, so it stays blocked.
 */
final public class Grid {
		
	private int targetPercent 				= 70;	// stop removing cells once the share of open cells drops to this percentage
		
	public final int width;
	public final int height;
	
	/**
	 * Symmetry modes: 1 mirrors x as width - x, 2 mirrors y as height - y, 4 does both, 3 swaps x
	 * and y, and any other value leaves cells unmirrored.
	 */
	private final int symmetry;
	private int[][] grid;
	/**
	 * This is raised before each flood fill so open cells carry a region id that differs from
	 * every earlier fill.
	 */
	private int counter = 1;
	
	public Random random = null;
	
	/**
	 * Initialize a new, empty grid
	 *  
	 * @param width		width in cells (including one border row)
	 * @param height	height in cells (including one border row)
	 * @param symmetry	the symmetry mode: 0 none, 1 and 2 mirrored on one axis, 3 diagonal (square grids only), 4 point mirrored at center
	 */
	public Grid(int width, int height, int symmetry) {
		if (symmetry == 3 && width != height) {
			throw new IllegalArgumentException("Diagonal symmetry only allowed for square grids.");
		}
		this.width 		= width;
		this.height 	= height;
		this.symmetry	= symmetry;
		this.grid = new int[width][height];
	}
	
	/**
	 * Initializes a grid from the structure of a {@link SudokuBoard}.
	 * This can be used for analysis of the blocked cells.
	 * 
	 * @param board the original board to load from
	 */
	public Grid(SudokuBoard board) {
		this.width		= board.getSize(0);
		this.height		= board.getSize(1);
		this.symmetry 	= 0;
		this.grid 		= new int[width][height];
		loadFrom(board);
	}
	
	private int symRow(int x, int y) {
		switch (symmetry) {
			case 1:
			// With x in 1..width-1 the mirror width - x stays in the same range, so the border row
			// is never mirrored into.
			case 4: return width - x;
			case 3:	return y;
			default:
				return x;
		}
	}
	
	private int symCol(int x, int y) {
		switch (symmetry) {
			case 2:
			case 4: return height - y;
			case 3: return x;
			default:
				return y;
		}
	}
	
	/**
	 * This clears the mirrored cell too, but only this cell's value is returned for restoring.
	 */
	private int takeValue(int x, int y) {
		int ret = grid[x][y];
		clearCell(x, y);
		return ret;
	}
	
	private void setCell(int x, int y, int v) {
		grid[x][y] = v; 
		grid[symRow(x,y)][symCol(x,y)] = v;
	}
	
	private void clearCell(int x, int y) {
		if (x < 1 || y < 1 || x >= width || y >= height) {
			throw new RuntimeException("out of bounds: "+x+","+y);
		}
		grid[x][y] = 0;
		grid[symRow(x,y)][symCol(x,y)] = 0;
	}
	
	/**
	 * Recursion depth can reach the number of open cells, so large grids may overflow the stack.
	 */
	private void fillRegion(int x, int y) {
		if (x < 0 || y < 0 || x >= width || y >= height) {
			return;
		}
		if (isBlocked(x, y)) {
			return;
		}
		// A cell already stamped with the current counter was visited in this fill, which ends the
		// recursion.
		if (grid[x][y] == counter) {
			return;
		}
		grid[x][y] = counter;
		
		fillRegion(x + 1, y);
		fillRegion(x, y + 1);
		fillRegion(x - 1, y);
		fillRegion(x, y - 1);
	}
	
	final public boolean isBlocked(int x, int y) {
		return grid[x][y] <= 0 ;
	}
	
	/**
	 * <p>Since one border row and one border column will always be blocked, 
	 * the first (top left) element not blocked by default 
	 * is checked for having allocated cells (=diagram grid) as neighbors.</p>
	 * 
	 * <p>A map is considered to be connected when every other allocated 
	 * cell of the grid lays within the same region of connected cells as this 
	 * first cell.</p>
	 * 
	 * @return true if all open cells form one connected region, false otherwise or if no cell is open
	 */
	final public boolean isConnected() {
		int x0 = -1;
		int y0 = -1;
		// The loop guards stop at the first open cell, taking x before y.
		for (int x = 0; x0 < 0 && x < width; x++) {
			for (int y = 0; y0 < 0 && y < height; y++) {
				if (isOpen(x, y)) {
					x0 = x;
					y0 = y;
				}
			}
		}
		if (x0 < 0 || y0 < 0) {
			return false;
		}
		
		// This rewrites every open cell reached, so isOpen still holds afterwards, but the
		// original values are gone.
		counter++;
		fillRegion(x0, y0);
		
		int id = grid[x0][y0];
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				if (isOpen(x, y) && grid[x][y] != id) {
					return false;
				}
			}
		}
		
		return true;
	}
	
	private int countOpen() {
		int ret = 0;
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				if (isOpen(x, y)) {
					ret++;
				}
			}
		}
		return ret;
	}

	/**
	 * This finds a run of exactly one open cell between blocked cells, scanning rows and then
	 * columns. A run that reaches the array end without a blocked cell is not checked.
	 */
	private boolean hasSingleGap() {
		int cur;
		for (int r = 0; r < width; r++) {
			cur = 0;
			for (int c = 0; c < height; c++) {
				if (isBlocked(r, c)) {
					if (cur == 1) {
						return true;
					}
					cur = 0;
				} else {
					cur++;
				}
			}
		}
		for (int c = 0; c < height; c++) {
			cur = 0;
			for (int r = 0; r < width; r++) {
				if (isBlocked(r, c)) {
					if (cur == 1) {
						return true;
					}
					cur = 0;
				} else {
					cur++;
				}
			}
		}
		return false;
	}
	
	/**
	 * Checks every row and column for a run of more than 9 open cells.
	 * 
	 * @return true if such a run exists
	 */
	private boolean hasLongRun() {
		int cur;
		for (int r = 0; r < width; r++) {
			cur = 0;
			for (int c = 0; c < height; c++) {
				if (isBlocked(r, c)) {
					cur = 0;
				} else if (++cur > 9) {
					return true;
				}
			}
		}
		for (int c = 0; c < height; c++) {
			cur = 0;
			for (int r = 0; r < width; r++) {
				if (isBlocked(r, c)) {
					cur = 0;
				} else if (++cur > 9) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Blocks a random open cell and its mirrored cell. The change is undone 
	 * when it leaves a run of a single open cell or splits the open area.
	 */
	private void tryRemoveCell() {
		
		// The remainder can be negative, so abs keeps the index within 1..width-1, which skips the
		// border. For example, with width 10, -17 % 9 = -8 gives x = 9.
		int x = Math.abs(getRandom().nextInt() % (this.width - 1)) + 1;
		int y = Math.abs(getRandom().nextInt() % (this.height - 1)) + 1;
		
		if (isBlocked(x, y)) {
			return;
		}
		
		// Blocking is undone if it leaves a one-cell run or splits the open area, so every
		// accepted grid stays connected.
		int t = takeValue(x, y);
		if (hasSingleGap() || ! isConnected()) {
			setCell(x, y, t);
		}
	}
	
	private void loadFrom(SudokuBoard board) {
		for (int r = 1; r < width; r++) {
			for (int c = 1; c < height; c++) {
				if (board.isOpenCell(board.indexOf(r, c))) {
					grid[r][c] = 1;
				}
			}
		}
	}
	
	public final void generate() {
		
		// The border row and column are excluded, so a 10x10 array gives 81 playable cells.
		int total = (width - 1) * (height - 1);

		do {
			// Start by setting all cells open
			fillAll();
			
			// remove cells one by one per symmetry
			int t = 100;
			// n caps the attempts at total, so with unlucky picks the loop can end above
			// targetPercent.
			for (int n = 0; t > targetPercent && n < total; n++) {
				tryRemoveCell();
				t = countOpen() * 100 / total;
			}
		
		} while (hasLongRun());
	}
	
	private void fillAll() {
		for (int r = 1; r < width; r++) {
			for (int c = 1; c < height; c++) {
				grid[r][c] = 1;
			}
		}
	}
	
	final public String toString() {
		StringBuffer buf = new StringBuffer();
		
		for (int r = 0; r < width; r++) {
			for (int c = 0; c < height; c++) {
				buf.append(isOpen(r, c) ? ". " : "# ");
			}
			buf.append("\n");
		}
		return buf.toString();
	}
	
	private boolean isOpen(int row, int col) {
		return grid[row][col] > 0;
	}
	
	private Random getRandom() {
		if (random == null) {
			random = new Random(System.currentTimeMillis());
		}
		return random;
	}
}
