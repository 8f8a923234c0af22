/*
 * Checks a Kakuro board for mistakes and solves it by constraint propagation with backtracking.
 * solve runs cheap checks in a fixed order (repeated digits, reachable sums, given digits of a
 * run, empty combination sets) and returns the first Deduction found. Only if none applies does it
 * propagate on the live board under a HintChecker latch, then restore the saved values and
 * candidates. solveWith is the engine: mode bits choose candidate setup, deep propagation and
 * guessing, and a second solution met while guessing is signalled by a PuzzleException.
 * Propagation stops early once the board's latch is no longer held.
 */
package unnamed;

import java.util.Enumeration;

public final class KakuroSolver {
   public static Deduction solve(SudokuBoard board) {
      Deduction deduction;
      if((deduction = findDuplicateValue(board)) != null) {
         return deduction;
      } else if((deduction = checkSumGroups(board)) != null) {
         return deduction;
      } else if((deduction = tryCellValues(board)) != null) {
         return deduction;
      } else if((deduction = checkGroups(board)) != null) {
         return deduction;
      } else {
         // Snapshot first, because solveWith changes values and candidates in place; setState puts
         // them back whatever the outcome.
         byte[] savedValues = board.copyValues();
         short[] savedCandidates = board.copyCandidates();
         HintChecker checker = new HintChecker(savedCandidates);
         checker.acquire();
         // Mode 3 sets up candidates and propagates deeply but never guesses, since bit 4 is
         // clear; the checker is built from the saved candidates.
         board.latch = checker;
         SudokuBoard solved = solveWith(board, 3);
         board.setState(savedValues, savedCandidates);
         board.clearLatch();
         // A pending hint from the checker comes first; kind -6 means propagation hit a
         // contradiction; null means nothing to report.
         if((deduction = checker.pendingHint) != null) {
            return deduction;
         } else if(solved == null) {
            return new Deduction((short)-6, 0, 0, 0);
         } else {
            return null;
         }
      }
   }

   /**
    * Scans open, unfilled cells in both directions and returns the first kind 11 finding.
    */
   private static Deduction tryCellValues(SudokuBoard board) {
      for(int cell = 0; cell < board.cellCount(); ++cell) {
         if(board.isOpenCell(cell) && !board.isGiven(cell)) {
            for(int direction = 0; direction < 2; ++direction) {
               Deduction deduction;
               if((deduction = tryValue(board, cell, direction)) != null) {
                  return deduction;
               }
            }
         }
      }

      return null;
   }

   /**
    * Finds the clue heading the cell's run and tests each given digit of that run, in run order,
    * with canSetDigit on this cell; the first accepted digit is reported.
    */
   private static Deduction tryValue(SudokuBoard board, int cell, int direction) {
      int clueCell = board.findClueBlock(direction, cell);
      int[] cells = board.runCells(direction, clueCell);

      for(int i = 0; i < cells.length; ++i) {
         int other = cells[i];
         if(board.isGiven(other)) {
            byte value = board.getValue(other);
            if(board.canSetDigit(cell, value)) {
               return new Deduction((short)11, cell, direction, value);
            }
         }
      }

      return null;
   }

   /**
    * For each filled open cell, looks through both runs for a cell holding the same value and
    * reports kind -7 on the first match, with digit left at 0.
    */
   private static Deduction findDuplicateValue(SudokuBoard board) {
      for(int cell = 0; cell < board.cellCount(); ++cell) {
         if(board.isOpenCell(cell) && board.isGiven(cell)) {
            byte value = board.getValue(cell);

            for(int direction = 0; direction < 2; ++direction) {
               int[] cells = board.runCells(direction, cell);

               for(int i = 0; i < cells.length; ++i) {
                  if(board.getValue(cells[i]) == value) {
                     return new Deduction((short)-7, cell, direction, 0);
                  }
               }
            }
         }
      }

      return null;
   }

   /**
    * Acts only when the clue's run has no digit combination left. It removes each filled value 1
    * to 9 in turn, asks for combinations again and restores the value before deciding, so the
    * board is unchanged on return. The first cell whose removal revives a combination is blamed
    * with kind -12; otherwise the clue cell is.
    */
   private static Deduction checkRunCombinations(SudokuBoard board, int direction, int clueCell) {
      if(board.getCombinations(direction, clueCell).length == 0) {
         int[] cells = board.runCells(direction, clueCell);

         for(int i = 0; i < cells.length; ++i) {
            int other = cells[i];
            byte value;
            if((value = board.getValue(other)) >= 1 && value <= 9) {
               // check whether the run becomes solvable without this value
               board.clearValue(other);
               int[][] remaining = board.getCombinations(direction, clueCell);
               board.setValue(other, value);
               if(remaining.length > 0) {
                  return new Deduction((short)-12, other, direction, 0);
               }
            }
         }

         return new Deduction((short)-12, clueCell, direction, 0);
      } else {
         return null;
      }
   }

   /**
    * Visits every cell that carries a clue in either direction.
    */
   private static Deduction checkGroups(SudokuBoard board) {
      for(int cell = 0; cell < board.cellCount(); ++cell) {
         for(int direction = 0; direction < 2; ++direction) {
            Deduction deduction;
            if(board.hasClue(direction, cell) && (deduction = checkRunCombinations(board, direction, cell)) != null) {
               return deduction;
            }
         }
      }

      return null;
   }

   /**
    * Same scan as checkGroups but with the sum-range test, which solve runs earlier.
    */
   private static Deduction checkSumGroups(SudokuBoard board) {
      for(int cell = 0; cell < board.cellCount(); ++cell) {
         for(int direction = 0; direction < 2; ++direction) {
            Deduction deduction;
            if(board.hasClue(direction, cell) && (deduction = checkSumRange(board, cell, direction)) != null) {
               return deduction;
            }
         }
      }

      return null;
   }

   /**
    * Compares the clue with the sums still reachable. Example: clue 10, three cells with one given
    * 8, so sum 8 and two empty; the largest add 9+7=16 gives 24, enough; the smallest add 1+2=3
    * gives 11, above 10, so kind -8.
    */
   private static Deduction checkSumRange(SudokuBoard board, int clueCell, int direction) {
      int usedDigits = 0;
      int sum = 0;
      int[] cells = board.runCells(direction, clueCell);
      int emptyCount = 0;

      for(int i = 0; i < cells.length; ++i) {
         int other = cells[i];
         if(board.isGiven(other)) {
            byte value;
            usedDigits = KakuroSum.withDigit(usedDigits, value = board.getValue(other));
            sum += value;
         } else {
            ++emptyCount;
         }
      }

      // A run whose given digits sum to zero gives nothing to check.
      if(sum == 0) {
         return null;
      } else {
         // largest sum reachable with the unused digits
         int left = emptyCount;
         int maxAdd = 0;

         int digit;
         for(digit = 9; digit >= 1 && left > 0; --digit) {
            if(!KakuroSum.hasDigit(usedDigits, digit)) {
               maxAdd += digit;
               --left;
            }
         }

         int clue = board.getClue(direction, clueCell);
         // Kind -9: even the largest unused digits cannot reach the clue.
         if(sum + maxAdd < clue) {
            return new Deduction((short)-9, clueCell, direction, 0);
         } else {
            // smallest sum reachable with the unused digits
            left = emptyCount;

            // sum is reused here, so after the loop it holds the given sum plus the smallest
            // possible additions.
            for(digit = 1; digit <= 9 && left > 0; ++digit) {
               if(!KakuroSum.hasDigit(usedDigits, digit)) {
                  sum += digit;
                  --left;
               }
            }

            if(sum > clue) {
               return new Deduction((short)-8, clueCell, direction, 0);
            } else {
               return null;
            }
         }
      }
   }

   private static boolean isSecondSolution(RuntimeException e) {
      return e instanceof PuzzleException;
   }

   /**
    * Mode bits: 1 rebuilds groups and candidates first, 2 selects deep propagation, 4 allows
    * guessing on an unfinished board while the latch is held, 8 marks that a solution already
    * exists. Returns null on contradiction; otherwise the propagated board, which is the argument
    * itself unless guessing replaced it.
    */
   public static SudokuBoard solveWith(SudokuBoard board, int mode) throws PuzzleException {
      if((mode & 1) != 0 && propagateInitial(board) == -1) {
         return null;
      } else {
         SudokuBoard propagated;
         if((propagated = propagate(board, (mode & 2) != 0)) == null) {
            return null;
         } else {
            if((mode & 4) != 0 && !propagated.isAllGiven() && propagated.isLatchHeld()) {
               propagated = tryGuesses(propagated, mode);
            }

            return propagated;
         }
      }
   }

   /**
    * Branches on each candidate digit of the chosen cell in a fresh copy, so failed guesses leave
    * the board untouched. The first solving branch is kept and bit 8 is set for later branches; a
    * second solving branch throws PuzzleException carrying the first solution.
    */
   private static SudokuBoard tryGuesses(SudokuBoard board, int mode) {
      SudokuBoard found = null;
      int cell = findBestCell(board);

      for(int digit = 1; digit <= 9; ++digit) {
         if(KakuroSum.hasDigit(board.getCandidates(cell), digit)) {
            SudokuBoard result;
            SudokuBoard copy = new SudokuBoard(board);

            try {
               if(applyGuess(copy, cell, digit) == -1) {
                  continue;
               }

               // bit 8 marks that a solution was already found
               boolean alreadyFound = (mode & 8) != 0;
               // Inner frames inherit bit 8, so they throw as soon as they meet a solution even if
               // their own found is still null.
               if((result = solveWith(copy, mode)) != null) {
                  if(alreadyFound) {
                     throwSecondSolution(found);
                  } else {
                     found = result;
                     mode |= 8;
                  }
               }
            } catch (RuntimeException e) {
               // An exception that already has a grid carries a solution and goes up unchanged;
               // one with no grid came from an inner frame with none, so it is rethrown with this
               // frame's first solution.
               if(isSecondSolution(e)) {
                  if(((PuzzleException)e).grid != null) {
                     throw e;
                  }

                  throwSecondSolution(found);
               }
            }
         }
      }

      return found;
   }

   /**
    * Sets the digit, then lets the direction 0 and direction 1 groups of the cell propagate it;
    * any -1 rejects the guess, otherwise the result of setDigit is returned.
    */
   private static int applyGuess(SudokuBoard board, int cell, int digit) {
      int setResult;
      if((setResult = board.setDigit(cell, digit)) == -1) {
         return -1;
      } else {
         KakuroSum group;
         if((group = board.findMatchingGroup(board.findClueBlock(0, cell), 0)) != null && group.propagateUnit(board, digit, cell) == -1) {
            return -1;
         } else if((group = board.findMatchingGroup(board.findClueBlock(1, cell), 1)) != null && group.propagateUnit(board, digit, cell) == -1) {
            return -1;
         } else {
            return setResult;
         }
      }
   }

   private static void throwSecondSolution(SudokuBoard board) {
      throw new PuzzleException(board);
   }

   private static SudokuBoard propagate(SudokuBoard board, boolean deep) {
      int changed = 1;

      // Repeats passes until one changes nothing, the board is finished, or the released latch
      // stops it.
      while(changed == 1 && board.isLatchHeld()) {
         int result;
         if((result = propagatePass(board, deep)) == -1) {
            return null;
         }

         changed = result;
         // A filled board whose groups all check out is returned at once, without another pass.
         if(board.isAllGiven() && board.allGroupsValid()) {
            return board;
         }
      }

      return board;
   }

   private static int propagatePass(SudokuBoard board, boolean deep) {
      boolean changed = false;
      // While recording, groups are visited in the board's sorted order instead of the stored
      // order.
      Enumeration groups = (board.isRecording() ? board.sortedGroups() : board.getGroups()).elements();

      while(groups.hasMoreElements() && board.isLatchHeld()) {
         int result = ((KakuroSum)groups.nextElement()).solve(board, deep);
         switch(result) {
         case -1:
            return -1;
         // Case 1 falls through to an empty default, so only -1 ends the pass early.
         case 1:
            changed = true;
         default:
         }
      }

      return changed ? 1 : 0;
   }

   /**
    * Groups are rebuilt and candidates refilled before checkAll, so every check runs on fresh
    * groups and full candidate sets; returns -1, 1 or 0 like propagatePass.
    */
   private static int propagateInitial(SudokuBoard board) {
      board.rebuildGroups();
      board.fillCandidates();
      boolean changed = false;
      Enumeration groups = board.getGroups().elements();

      while(groups.hasMoreElements()) {
         KakuroSum group = (KakuroSum)groups.nextElement();
         switch(group.checkAll(board)) {
         case -1:
            return -1;
         case 1:
            changed = true;
         default:
         }
      }

      return changed ? 1 : 0;
   }

   /**
    * Picks the open, unfilled cell with the fewest candidates but stops at the first with exactly
    * two. Example: counts 4, 3, 2 in scan order return the third cell; counts 4, 3 return the
    * second. With no such cell it returns 0.
    */
   private static int findBestCell(SudokuBoard board) {
      int fewest = 10;
      int best = 0;

      for(int cell = 0; cell < board.cellCount(); ++cell) {
         if(board.isOpenCell(cell) && !board.isGiven(cell)) {
            int count = KakuroSum.bitCount(board.getCandidates(cell));
            if(count == 2) {
               return cell;
            }

            if(count < fewest) {
               fewest = count;
               best = cell;
            }
         }
      }

      return best;
   }
}
