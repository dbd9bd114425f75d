/*
 * Builds and inspects 9x9 Sudoku grids held as 81-cell IntArrays in row-major order, where cell i
 * is at row i/9 and column i%9. Each contains-check returns the index of a clashing cell, or -1 if
 * there is none. randomSudoku runs these checks after every tentative digit while it fills a full
 * answer by backtracking. createSudoku then blanks most cells and restores a number of answer
 * cells that depends on the level, with 0 marking a blank.
 */
package ai.spirits.bamboo.android.inerface

interface Sudoku {

    /**
     * A negative value prints as its absolute digit (48 is the code of '0'). Rows are split into
     * groups of three by spaces, and a blank line follows every third row; the %27 test comes
     * first because index 26 also passes the %9 and %3 tests.
     */
    val IntArray.sudoku: String
        get() {
            val sb = StringBuilder()
            for (i in 0..80) {
                if (this[i] < 0) {
                    sb.append("${(-this[i] + 48).toChar()}")
                } else {
                    sb.append("${(this[i] + 48).toChar()}")
                }
                if (i % 27 == 26) {
                    sb.appendLine()
                    sb.appendLine()
                } else if (i % 9 == 8) {
                    sb.appendLine()
                } else if (i % 3 == 2) {
                    sb.append(" ")
                }
            }
            return sb.toString()
        }

    /**
     * Returns the first index in the row that holds value, skipping excluded so a cell does not
     * clash with itself. A wrong array size, or a value or row out of range, throws instead.
     */
    @Throws(IndexOutOfBoundsException::class)
    fun IntArray.sudokuRowContains(value: Int, row: Int, excluded: Int): Int {
        if (size != 81 || value !in 1..9 || row !in 0..8) {
            throw IndexOutOfBoundsException("这不是一个数独[$value at row:$row]:${joinToString(", ", "[", "]")}")
        }
        for (i in row * 9 until (row + 1) * 9) {
            if (i != excluded && this[i] == value) {
                return i
            }
        }
        return -1
    }

    /**
     * Same contract for a column, stepping down by 9 from index column.
     */
    @Throws(IndexOutOfBoundsException::class)
    fun IntArray.sudokuColumnContains(value: Int, column: Int, excluded: Int): Int {
        if (size != 81 || value !in 1..9 || column !in 0..8) {
            throw IndexOutOfBoundsException("这不是一个数独[$value at column:$column]:${joinToString(", ", "[", "]")}")
        }
        for (i in 0..8) {
            if (i * 9 + column != excluded && this[i * 9 + column] == value) {
                return i * 9 + column
            }
        }
        return -1
    }

    /**
     * Boxes are numbered left to right and then top to bottom; box 5 gives x=6 and y=3, so rows
     * 3-5 and columns 6-8 are scanned.
     */
    @Throws(IndexOutOfBoundsException::class)
    fun IntArray.sudokuMatrixContains(value: Int, matrix: Int, excluded: Int): Int {
        if (size != 81 || value !in 1..9 || matrix !in 0..8) {
            throw IndexOutOfBoundsException("这不是一个数独[$value at matrix:$matrix]:${joinToString(", ", "[", "]")}")
        }
        val x = matrix % 3 * 3
        val y = matrix / 3 * 3
        for (i in 0..2) {
            for (j in 0..2) {
                if ((y + i) * 9 + x + j != excluded && this[(y + i) * 9 + x + j] == value) {
                    return (y + i) * 9 + x + j
                }
            }
        }
        return -1
    }

    /**
     * Because the companion implements Sudoku, it can call the IntArray extensions, and its
     * functions can be called as Sudoku.createSudoku.
     */
    companion object : Sudoku {

        // 回溯填充完整答案，temps 记录每格下一个要尝试的数字，无解时返回 false
        fun randomSudoku(answer: IntArray, temps: IntArray): Boolean {
            // A cell's first try is d[i%9], and after that a counts up from 1. When a reaches 10,
            // every digit has been tried, so the loop steps back to earlier cells and resumes from
            // the values saved in temps.
            val d = IntArray(9) { it + 1 }
            d.shuffle()
            var i = 0
            var a = 0
            while (i < 81) {
                // Nonzero cells are taken as given and skipped on the forward pass.
                if (answer[i] != 0) {
                    i++
                    continue
                }
                if (a == 0) {
                    answer[i] = d[i % 9]
                    a = 1
                } else if (a == 10) {
                    d.shuffle()
                    while (true) {
                        if (a != 10) {
                            break
                        }
                        answer[i] = 0
                        temps[i] = 0
                        i--
                        if (i < 0) {
                            return false
                        }
                        a = temps[i]
                    }
                    answer[i] = 0
                    continue
                } else {
                    answer[i] = a++
                }
                temps[i] = a
                if (answer.sudokuRowContains(answer[i], i / 9, i) >= 0) {
                    answer[i] = 0
                    continue
                }
                if (answer.sudokuColumnContains(answer[i], i % 9, i) >= 0) {
                    answer[i] = 0
                    continue
                }
                // Box index of cell i; for i = 40 (row 4, column 4) it is 3 + 1 = 4.
                if (answer.sudokuMatrixContains(answer[i], i / 9 / 3 * 3 + (i % 9 / 3), i) >= 0) {
                    answer[i] = 0
                    continue
                }
                i++
                if (i % 9 == 0) {
                    d.shuffle()
                }
                a = 0
            }
            return true
        }

        fun createSudoku(level: Int): IntArray {
            val answer = IntArray(81)
            // Retries with a fresh random fill whenever backtracking runs out.
            if (!randomSudoku(answer, IntArray(81))) return createSudoku(level)
            println(answer.sudoku)
            val question = answer.copyOf()
            // 每连续三格挖去两格
            var x = 27
            val rowGroups = IntArray(3){it}
            // x runs from 26 down to 0, so each of the 27 triples keeps one random cell, which
            // leaves 27 givens.
            while (x-- > 0) {
                rowGroups.shuffle()
                for (k in 0..1) {
                    question[x * 3 + rowGroups[k]] = 0
                }
            }
            // 按难度逐行随机回填空格
            x = 3 * (6 - level)
            var y: Int
            val rows = IntArray(9){it}
            while (x-- > 0) {
                y = 9 * rows[x % 9] + IntRange(0, 8).random()
                // A cell that is already filled does not count: x++ undoes the decrement, so the
                // same row is tried again with another column.
                if (question[y] != 0) {
                    x++
                    continue
                }
                question[y] = answer[y]
            }
            return question
        }
    }
}
