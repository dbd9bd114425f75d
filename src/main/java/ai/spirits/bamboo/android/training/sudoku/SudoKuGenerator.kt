/*
 * Builds random sudoku puzzles on 81-cell row-major IntArrays. randomSudoku fills a board by
 * backtracking and uses the three region scans to reject a digit that repeats in its row, column
 * or 3x3 box. createSudoku copies that solution, blanks cells and then puts some back according to
 * level. getSudoku turns a board into text.
 */
package ai.spirits.bamboo.android.training.sudoku

object SudoKuGenerator {
    /**
     * Writes each cell's absolute value as one digit. It adds a space after every third cell, a
     * line break after every ninth and a blank line after every 27th.
     */
    fun IntArray.getSudoku(): String {
        var pos = 0
        val sb = StringBuilder()
        do {
            val num = this[pos]
            if (num < 0) {
                sb.append((48 + (-num)).toChar())
            } else {
                sb.append((48 + num).toChar())
            }
            if (pos % 27 == 26) {
                sb.append('\n').append('\n')
            } else if (pos % 9 == 8) {
                sb.append('\n')
            } else if (pos % 3 == 2) {
                sb.append(' ')
            }
        } while ((++pos) <= 80)
        return sb.toString()
    }

    @Throws(IndexOutOfBoundsException::class)
    fun IntArray.sudokuRowContains(value: Int, row: Int, excluded: Int): Int {
        // Throws for an array that is not 81 long or an out-of-range value or row. Otherwise it
        // returns the index of the first other cell holding the value, or -1.
        if (this.size != 81 || value !in 1..9 || row !in 0..8) {
            throw IndexOutOfBoundsException("这不是一个数独[$value at row:$row]:${this.joinToString(", ", "[", "]")}")
        }
        for (pos in row * 9 until (row + 1) * 9) {
            if (pos == excluded) continue
            if (this[pos] == value) return pos
        }
        return -1
    }

    @Throws(IndexOutOfBoundsException::class)
    fun IntArray.sudokuColumnContains(value: Int, column: Int, excluded: Int): Int {
        if (this.size != 81 || value !in 1..9 || column !in 0..8) {
            throw IndexOutOfBoundsException("这不是一个数独[$value at column:$column]:${this.joinToString(", ", "[", "]")}")
        }
        // Starts at the column's top cell and steps by 9.
        for (pos in column until 81 step 9) {
            if (pos == excluded) continue
            if (this[pos] == value) return pos
        }
        return -1
    }

    @Throws(IndexOutOfBoundsException::class)
    fun IntArray.sudokuMatrixContains(value: Int, matrix: Int, excluded: Int): Int {
        if (this.size != 81 || value !in 1..9 || matrix !in 0..8) {
            throw IndexOutOfBoundsException("这不是一个数独[$value at matrix:$matrix]:${this.joinToString(", ", "[", "]")}")
        }
        // Boxes run row by row, e.g. box 7 starts at row 6, column 3.
        val matCol = matrix % 3 * 3
        val matRow = matrix / 3 * 3
        for (i in matRow until matRow + 3) {
            for (j in matCol until matCol + 3) {
                val pos = i * 9 + j
                if (pos == excluded) {
                    continue
                }
                if (this[pos] == value) {
                    return pos
                }
            }
        }
        return -1
    }

    fun randomSudoku(answer: IntArray, temps: IntArray): Boolean {
        // The shuffled digits give each cell a random first guess. temps holds, per cell, the next
        // digit to try after a backtrack, and 10 means none is left.
        val mapping = IntArray(9) { it + 1 }
        mapping.shuffle()
        var count = 0
        var tempCount = 0
        while (count < 81) {
            if (answer[count] != 0) {
                // 已经有数字的格子直接跳过
                count++
                tempCount = 0
                continue
            }
            if (tempCount == 10) {
                // 当前格子的候选数字都试过了, 回退到上一个还有候选的格子
                mapping.shuffle()
                // Cells at 10 are cleared and stepped back over. Passing cell 0 means no board
                // fits, and the method returns false.
                while (temps[count] == 10) {
                    answer[count] = 0
                    temps[count] = 0
                    if (--count < 0) {
                        return false
                    }
                }
                tempCount = temps[count]
                answer[count] = 0
                continue
            }
            // A cell's first try uses the shuffled digit and sets tempCount to 1. Each later try
            // writes tempCount and advances it, e.g. a failed 4 is followed by 1, 2, 3 ... 9.
            if (tempCount != 0) {
                answer[count] = tempCount
                tempCount++
            } else {
                answer[count] = mapping[count % 9]
                tempCount = 1
            }
            // Saved before the checks so that a later backtrack resumes from the next digit.
            temps[count] = tempCount

            // On a clash the cell is cleared and retried with its next candidate.
            if (answer.sudokuRowContains(answer[count], count / 9, count) >= 0) {
                answer[count] = 0
                continue
            }
            if (answer.sudokuColumnContains(answer[count], count % 9, count) >= 0) {
                answer[count] = 0
                continue
            }
            if (answer.sudokuMatrixContains(
                    answer[count],
                    count / 9 / 3 * 3 + count % 9 / 3,
                    count
                ) >= 0
            ) {
                answer[count] = 0
                continue
            }
            count++
            if (count % 9 == 0)
                mapping.shuffle()
            tempCount = 0
        }
        return true
    }

    fun createSudoku(level: Int): IntArray {
        // A fresh all-zero temps array starts every cell at its shuffled first guess.
        val sudokuSolution = IntArray(81) { 0 }
        randomSudoku(sudokuSolution, IntArray(81))
        println(sudokuSolution.getSudoku())
        val sudoku = sudokuSolution.copyOf(81)
        val delMapping = IntArray(3) {it}
        // 每三个连续的格子随机挖掉两个
        for (group in 0 until 27) {
            delMapping.shuffle()
            for (i in 0 until 2) {
                // Each group is three consecutive cells within one row, so every row keeps exactly
                // 3 given digits, 27 in all.
                val pos = group * 3 + delMapping[i]
                sudoku[pos] = 0
            }
        }
        // 按难度把部分空格填回答案
        val mapping = IntArray(9) { it }
        // Level 1 puts back (6-1)*2 = 10 answers, level 5 puts back 2, and level 6 or above puts
        // back none. mapping is never shuffled, so the row is i % 9 and the column is random.
        for (i in 0 until (6 - level) * 2) {
            var pos: Int
            do {
                val row = mapping[i % 9]
                val column = IntRange(0, 8).random()
                pos = row * 9 + column
            } while (sudoku[pos] != 0)
            sudoku[pos] = sudokuSolution[pos]
        }
        return sudoku
    }
}
