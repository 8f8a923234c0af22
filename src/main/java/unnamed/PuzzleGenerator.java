/*
 * Builds a random puzzle: generate draws a layout from Grid, tryBuild retries filling it, and
 * fillBoard walks the open cells choosing a clue sum for each unclued run. A sum is kept only if
 * the solver still succeeds and no unfilled region is cut off from unclued runs; otherwise the
 * cells are restored and another sum is tried. A Latch stops the loops once released, and a
 * GameScreen2 latch also receives seed, progress and outcome callbacks.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

public final class PuzzleGenerator {
    private PuzzleGenerator() {
    }

    public static SudokuBoard generate(int width, int height, int symmetry, int seed, Latch latch) {
        Random random = null;
        SudokuBoard board;
        do {
            // A fixed seed reuses one Random across retries, so later layouts continue its
            // sequence; seed 0 makes a fresh time-based Random for every attempt.
            if (random == null || seed == 0) {
                random = newRandom(seed, latch);
            }

            if (latch instanceof GameScreen2) {
                GameScreen2 gs = (GameScreen2) latch;
                gs.onMaskConstructed();
            }

            if ((board = tryBuild(createGrid(width, height, symmetry, random), latch, random)) == null && latch instanceof GameScreen2) {
                GameScreen2 gs = (GameScreen2) latch;
                gs.showNoSolution();
            }
        } while (board == null && (latch == null || latch.held));
        return board;
    }

    /**
     * Retries filling the same grid on a fresh board until one succeeds, the latch is released or
     * the GameScreen2 reports the game ready.
     */
    private static SudokuBoard tryBuild(Grid grid, Latch latch, Random random) {
        SudokuBoard board;
        boolean done;
        do {
            if (latch instanceof GameScreen2) {
                GameScreen2 gs = (GameScreen2) latch;
                gs.onGameConstructed();
            }

            SudokuBoard candidate;
            (candidate = new SudokuBoard(grid, latch)).fillCandidates();
            done = (board = fillBoard(candidate, random)) != null ||
                    latch != null && !latch.held;
            if (latch instanceof GameScreen2) {
                GameScreen2 gs = (GameScreen2) latch;
                done |= gs.isGameReady();
            }
        } while (!done);

        return board;
    }

    private static SudokuBoard fillBoard(SudokuBoard board, Random random) {
        // Picks the starting cell uniformly in getSize(1) .. cellCount()-1: with 100 cells and
        // getSize(1) of 10, abs(nextInt % 90) + 10 lies in 10..99.
        int start = Math.abs(random.nextInt() % (board.cellCount() - board.getSize(1))) + board.getSize(1);
        board.createGroups(start);

        int result;
        if ((result = fillFrom(board, random, start)) == -1) {
            if (board.getGenerator() != null) {
                board.getGenerator().showNoSolution();
            }

            return null;
        }

        // The generator hears of a failed fill above and of an incomplete one below; a complete
        // board copies its values as solutions and is reset so it starts empty.
        if (board.isAllGiven()) {
            board.copySolutions(board);
            board.reset();
            board.clearLatch();
            return board;
        }
        board.getGenerator().showMultiSolution();
        return null;
    }

    /**
     * Visits each cell once, starting at start and wrapping. For each open cell and each direction
     * whose run clue is unset, it fills that run, alternating flag between runs. Any run with no
     * workable sum aborts with -1.
     */
    private static int fillFrom(SudokuBoard board, Random random, int start) {
        int count = 0;
        for (int index = 0; index < board.cellCount(); index++) {
            int cell;
            if (board.isOpenCell(cell = (index + start) % board.cellCount())) {
                for (int dir = 0; dir < 2; dir++) {
                    int end = board.findClueBlock(dir, cell);
                    if (board.getClue(dir, end) <= 0) {
                        count++;
                        int result = fillRun(board, random, dir, end, count % 2 > 0);
                        if (result == -1) {
                            return -1;
                        }
                    }
                }

            }
        }

        return 0;
    }

    /**
     * Returns 0 when no group matches the run, 1 when some sum passes placeRun, and -1 once every
     * candidate sum is used up. Each attempt removes its sum, so the loop ends.
     */
    private static int fillRun(SudokuBoard board, Random random, int direction, int end, boolean flag) {
        KakuroSum group;
        if ((group = board.findMatchingGroup(end, direction)) != null) {
            Vector vector = group.possibleSplits(board);
            while (hasPending(vector)) {
                if (placeRun(board, random, group, direction, end, vector, flag) == 1) {
                    return 1;
                }
            }

            return -1;
        }

        return 0;
    }

    /**
     * Sets a sum and then tests it. Returns -1 on conflict with another group and 0 when the
     * solver throws, returns null or leaves an isolated region, restoring the cells in those last
     * cases. Returns 1 when the sum is kept.
     */
    private static int placeRun(SudokuBoard board, Random random, KakuroSum group, int direction, int end, Vector vector, boolean flag) {
        applyRun(board, random, group, direction, end, vector, flag);
        notifyProgress(board);

        if (board.conflictsWithAny(group)) {
            return -1;
        }

        // Snapshot of cell values and candidates taken just before the solver runs; it is restored
        // when the attempt is rejected.
        byte[] values = board.copyValues();
        short[] candidates = board.copyCandidates();

        SudokuBoard solved;
        try {
            solved = KakuroSolver.solveWith(board, 0);
        } catch (PuzzleException ex) {
            solved = null;
        }

        if (solved == null) {
            restoreCells(board, values, candidates);
            return 0;
        }
        if (!solved.isAllGiven() && hasIsolatedRegion(solved)) {
            restoreCells(board, values, candidates);
            return 0;
        }
        return 1;
    }

    private static void applyRun(SudokuBoard board, Random random, KakuroSum group, int direction, int end, Vector vector, boolean flag) {
        int sum;
        // Sums below 3, including -1 from an empty vector, leave the clue unset.
        if ((sum = pickRun(random, vector, flag)) < 3) {
            return;
        }

        board.setClue(direction, end, sum);
        group.value = sum;
    }

    /**
     * vector holds lists of candidate sums; with flag set and a second list present, the pick is
     * uniform over both lists combined, otherwise over the first only. Example: sizes 3 and 2 give
     * total 5, and pick 4 is at least 3, so offset 1 of the second list is taken. The chosen sum
     * is removed, and an emptied list is dropped.
     */
    private static int pickRun(Random random, Vector vector, boolean flag) {
        if (vector.size() == 0) {
            return -1;
        }

        int size;
        int total = size = ((Vector) vector.elementAt(0)).size();
        if (flag && vector.size() > 1) {
            total += ((Vector) vector.elementAt(1)).size();
        }

        int pick;
        Vector list;
        int offset;
        if ((pick = total == 1 ? 0 : Math.abs(random.nextInt() % total)) >= size) {
            list = (Vector) vector.elementAt(1);
            offset = pick - size;
        } else {
            list = (Vector) vector.elementAt(0);
            offset = pick;
        }

        Integer value = (Integer) list.elementAt(offset);
        int listIndex = pick >= size ? 1 : 0;
        ((Vector) vector.elementAt(listIndex)).removeElement(value);

        if (((Vector) vector.elementAt(listIndex)).size() == 0) {
            vector.removeElementAt(listIndex);
        }

        return value;
    }

    private static void notifyProgress(SudokuBoard board) {
        if (board.getGenerator() != null) {
            board.getGenerator().showSolvedPercent(board.percentGiven());
        }
    }

    private static void restoreCells(SudokuBoard board, byte[] values, short[] candidates) {
        board.setState(values, candidates);
        notifyProgress(board);
    }

    private static boolean hasPending(Vector vector) {
        for (int index = 0; index < vector.size(); index++) {
            if (((Vector) vector.elementAt(index)).size() > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Labels the connected regions of open cells that are not given, then marks each region that
     * touches a run with an unset clue in either direction. Returns true when some region has
     * every run clued.
     */
    private static boolean hasIsolatedRegion(SudokuBoard board) {
        int[] labels = new int[board.cellCount()];
        boolean[] seen = new boolean[labelRegions(board, labels)];

        for (int cell = 0; cell < labels.length; cell++) {
            int label;
            if ((label = labels[cell]) > 0 && !seen[label - 1]) {
                for (int dir = 0; dir < 2; dir++) {
                    if (board.getClue(dir, board.findClueBlock(dir, cell)) <= 0) {
                        seen[label - 1] = true;
                    }
                }
            }
        }

        for (int index = 0; index < seen.length; index++) {
            if (!seen[index]) {
                return true;
            }
        }

        return false;
    }

    /**
     * Scans row by row, starting a new label (1, 2, ...) at each unlabelled open cell that is not
     * given; label 0 means the cell is outside any region. Returns the number of regions.
     */
    private static int labelRegions(SudokuBoard board, int[] labels) {
        int count = 0;
        for (int row = 0; row < board.getSize(0); row++) {
            for (int col = 0; col < board.getSize(1); col++) {
                int cell;
                if (labels[cell = board.indexOf(row, col)] == 0 && board.isOpenCell(cell) && !board.isGiven(cell)) {
                    count++;
                    floodLabel(board, row, col, labels, count);
                }
            }
        }

        return count;
    }

    private static void floodLabel(SudokuBoard board, int row, int col, int[] labels, int label) {
        int cell;
        if ((cell = board.indexOf(row, col)) < 0 || !board.isOpenCell(cell) || board.isGiven(cell) || labels[cell] != 0) {
            return;
        }

        labels[cell] = label;
        walkLabel(board, row, col, -1, 0, labels, label);
        walkLabel(board, row, col, 0, -1, labels, label);
        walkLabel(board, row, col, 1, 0, labels, label);
        walkLabel(board, row, col, 0, 1, labels, label);
    }

    /**
     * Steps over given open cells in one direction and floods the first open, not-given cell
     * beyond them, so a line of given cells joins the regions on both sides. The board edge, a
     * blocked cell or an out-of-range index ends the walk.
     */
    private static void walkLabel(SudokuBoard board, int row, int col, int dRow, int dCol, int[] labels, int label) {
        int r = row;
        int c = col;
        int cell;
        do {
            r += dRow;
            c += dCol;

            try {
                cell = board.indexOf(r, c);
            } catch (IllegalArgumentException e) {
                cell = -1;
            }
        } while (cell >= 0 && cell < board.cellCount() && board.isGiven(cell) && board.isOpenCell(cell));

        if (cell < 0 || cell >= board.cellCount() || board.isGiven(cell) || !board.isOpenCell(cell)) {
            return;
        }

        floodLabel(board, r, c, labels, label);
    }

    private static Random newRandom(int seed, Latch latch) {
        // Seed 0 is replaced by a clock-derived value via positiveModulo, and the seed actually
        // used is passed to a GameScreen2 latch.
        if (seed == 0) {
            seed = SudokuBoard.positiveModulo(System.currentTimeMillis());
        }

        if (latch instanceof GameScreen2) {
            GameScreen2 gs = (GameScreen2) latch;
            gs.setSeed(seed);
        }

        return new Random(seed);
    }

    private static Grid createGrid(int width, int height, int symmetry, Random random) {
        Grid grid = new Grid(width, height, symmetry);
        // The grid gets the shared Random before generate, so its layout draws from the same
        // sequence as the sums.
        grid.random = random;
        grid.generate();
        return grid;
    }
}
