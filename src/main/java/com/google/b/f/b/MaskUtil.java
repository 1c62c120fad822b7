/*
 * Scores a QR module matrix, read as [row][column] with 1 for dark and 0 for light, under four
 * separate penalty rules, and decides cell by cell whether each of eight mask patterns selects a
 * position. Every method is static and pure, and nothing is shared between calls. Each rule walks
 * the raw array on its own terms: runs along lines, 2x2 blocks, a fixed seven-cell pattern with a
 * light margin, and the overall dark-to-light balance. The result of one rule never feeds another,
 * so any subset can be computed in any order.
 */
package com.google.b.f.b;

import com.google.zxing.qrcode.encoder.ByteMatrix;

final class MaskUtil {

  // Sums the run-length penalty over all rows and all columns.
  static int applyMaskPenaltyRule1(ByteMatrix matrix) {
    // The horizontal pass treats each row as a line and the vertical pass each column, so one cell
    // can count in both totals.
    return applyMaskPenaltyRule1Internal(matrix, true) + applyMaskPenaltyRule1Internal(matrix, false);
  }

  // Penalizes runs of five or more cells of the same color along each line.
  private static int applyMaskPenaltyRule1Internal(ByteMatrix matrix, boolean isHorizontal) {
    int lineCount = isHorizontal ? matrix.getHeight() : matrix.getWidth();
    int lineLength = isHorizontal ? matrix.getWidth() : matrix.getHeight();
    byte[][] array = matrix.getArray();
    int totalPenalty = 0;

    for (int i = 0; i < lineCount; i++) {
      // Starting from -1 makes the first cell of a line open a fresh run of length 1, as long as
      // cells hold 0 or 1.
      byte colorLast = -1;
      int consecutiveCount = 0;

      for (int j = 0; j < lineLength; j++) {
        byte colorThis = isHorizontal ? array[i][j] : array[j][i];
        if (colorThis == colorLast) {
          consecutiveCount++;
        } else {
          // A run is scored only when the colour changes: five cells score 3 and each extra cell
          // adds 1, so a run of 7 scores 5.
          if (consecutiveCount >= 5) {
            totalPenalty += (3 + (consecutiveCount - 5));
          }
          colorLast = colorThis;
          consecutiveCount = 1;
        }
      }
      // The last run of a line has no colour change after it, so it is scored here once the inner
      // loop ends.
      if (consecutiveCount >= 5) {
        totalPenalty += (3 + (consecutiveCount - 5));
      }
    }
    return totalPenalty;
  }

  // Returns true if the given mask pattern has a zero bit at the given location.
  static boolean getDataMaskBit(int pattern, int x, int y) {
    int intermediate;
    // Each case derives a value from column x and row y, and the cell is selected when it is 0.
    // Pattern 0 at x=1, y=2 gives 3&1=1, so false; pattern 2 at x=3 gives 3%3=0, so true.
    switch (pattern) {
      case 0:
        intermediate = (y + x) & 0x1;
        break;
      case 1:
        intermediate = y & 0x1;
        break;
      case 2:
        intermediate = x % 3;
        break;
      case 3:
        intermediate = (y + x) % 3;
        break;
      case 4:
        intermediate = ((y / 2) + (x / 3)) & 0x1;
        break;
      case 5:
        // Both terms are non-negative, so the sum is 0 only when the product is divisible by 6,
        // e.g. x=3, y=2.
        intermediate = ((y * x) & 0x1) + (y * x) % 3;
        break;
      case 6:
        intermediate = (((y * x) & 0x1) + (y * x) % 3) & 0x1;
        break;
      case 7:
        intermediate = ((y * x) % 3 + ((y + x) & 0x1)) & 0x1;
        break;
      default:
        throw new IllegalArgumentException("Invalid mask pattern: " + pattern);
    }
    return intermediate == 0;
  }

  // Helpers for the pattern check below: true when no dark cell lies in the given range
  private static boolean isWhiteHorizontal(byte[] row, int left, int right){
    // Indices outside the row are skipped and count as light, so at j=0 the range -4..0 checks
    // nothing and returns true.
    for (int index = left; index < right; ++index){
      if (index >= 0 && index < row.length && row[index] == 1){
        return false;
      }
    }
    return true;
  }

  private static  boolean isWhiteVertical(byte[][] array, int col, int top, int bottom){
    for (int index = top; index < bottom; ++index){
      // Rows outside the matrix are skipped the same way, so a range past the top or bottom edge
      // counts as light.
      if (index >= 0 && index < array.length && array[index][col] == 1){
        return false;
      }
    }
    return true;
  }
  // Penalizes every 2x2 block of a single color.
  static int applyMaskPenaltyRule2(ByteMatrix matrix) {
    byte[][] array = matrix.getArray();
    int width = matrix.getWidth();
    int height = matrix.getHeight();
    int penalty = 0;
    // Both loops stop one short so that i+1 and j+1 stay in bounds. Overlapping blocks each count,
    // so a uniform 3x3 area holds four blocks and scores 12.
    for (int i = 0; i < height - 1; i++){// i for vertical (row), j for horizontal (col)
      for (int j = 0; j < width - 1; j++ ){
        byte value = array[i][j];
        if (value == array[i][j + 1] && value == array[i + 1][j] && value == array[i + 1][j + 1]) {
          penalty += 1;
        }
      }
    }
    return 3 * penalty;
  }

  // Penalizes dark-light-dark-dark-dark-light-dark sequences with four light cells on either side.
  static int applyMaskPenaltyRule3(ByteMatrix matrix) {
    byte[][] array = matrix.getArray();
    int width = matrix.getWidth();
    int height = matrix.getHeight();
    int penalty = 0;
    for (int i = 0; i < height; ++i) {
      for (int j =0; j < width; j++) {
        byte[] horizontal = array[i];
        // The j+6 < width test runs first so the seven-cell pattern never indexes past the row;
        // only the margin ranges may run off the edge, and the helper tolerates that.
        if (j + 6 < width && horizontal[j] == 1 && horizontal[j + 1] == 0 && horizontal[j + 2] == 1 && horizontal[j + 3] == 1
          && horizontal[j + 4] == 1 && horizontal[j + 5] == 0 && horizontal[j + 6] ==1
          && (isWhiteHorizontal(horizontal, j - 4, j) || isWhiteHorizontal(horizontal, j + 7, j + 11))) {
          penalty += 1;
        }

        // This is the same test down column j, guarded by i+6 < height.
        if (i + 6 < height && array[i][j] == 1 && array[i + 1][j] == 0 && array[i + 2][j] == 1 && array[i + 3][j] == 1
          && array[i + 4][j] == 1 && array[i + 5][j] == 0 && array[i + 6][j] ==1
          && (isWhiteVertical(array, j, i - 4, i) || isWhiteVertical(array, j, i + 7, i + 11))) {
          penalty += 1;
        }
      }
    }
    // Each match costs 40, and a pattern found both across and down from the same cell is counted
    // twice.
    return penalty * 40;
  }

  // Penalizes an imbalance between dark and light cells.
  static int applyMaskPenaltyRule4(ByteMatrix matrix) {
    byte[][] array = matrix.getArray();
    int width = matrix.getWidth();
    int height = matrix.getHeight();
    int blockCount = 0;
    for (int i = 0; i < height; i++){
      byte[] horizontal = array[i];
      for (int j = 0; j < width; j++) {
        if (horizontal[j] == 1) {
          blockCount += 1;
        }
      }
    }

    int total = matrix.getHeight() * matrix.getWidth();
    // Integer division turns the imbalance into whole steps before scaling. For 21x21=441 cells
    // with 260 dark: |520-441|=79, 79*10/441=1, so the score is 10; an all-light matrix scores
    // 441*10/441*10=100.
    return Math.abs((2 * blockCount) - total) * 10 / total * 10;
  }
}
