/*
 * Generates and checks 6×6 sudoku puzzles stored as 36-cell IntArrays in row-major order, with
 * boxes of two rows by three columns and zero marking an empty cell. Each check looks for a value
 * in a row, column, box, diagonal or adjacent-pair list, skips the cell passed as excluded, and
 * returns the conflicting cell's index or -1. The companion fills a grid by backtracking over
 * those checks, then blanks cells to make a puzzle, optionally with a list of neighbouring cells
 * whose values differ by one.
 */
package ai.spirits.bamboo.android.inerface

interface SudokuEx {
	/**
	 * Renders values as digits, with negatives shown by their absolute value. It adds a space
	 * after each three cells, a newline after each row and a blank line after every two rows, so
	 * index 11 ends the first box band.
	 */
	fun IntArray.getSudoku(): String {
		var result = StringBuilder()
		for (index in 0..35) {
			if (this[index] < 0)
				result.append(('0' - this[index]))
			else
				result.append(('0' + this[index]))
			if (index % 12 == 11) {
				result.append('\n')
				result.append('\n')
			} else if (index % 6 == 5) {
				result.append('\n')
			} else if (index % 3 == 2) {
				result.append(' ')
			}
		}
		return result.toString()
	}

	/**
	 * Throws unless the array has 36 cells, value is 1..6 and row is 0..5; row 2 scans indices 12
	 * through 17.
	 */
	fun IntArray.sudokuRowContains(value: Int, row: Int, excluded: Int): Int {
		if (this.size != 36 || value !in 1..6 || row !in 0..5)
			throw IndexOutOfBoundsException("这不是一个数独[$value at row:$row]:${this.joinToString(", ", "[", "]")}")
		for (index in row * 6 until row * 6 + 6) {
			if (index != excluded && this[index] == value) {
				return index
			}
		}
		return -1
	}

	fun IntArray.sudokuColumnContains(value: Int, column: Int, excluded: Int): Int {
		if (this.size != 36 || value !in 1..6 || column !in 0..5)
			throw IndexOutOfBoundsException("这不是一个数独[$value at column:$column]:${this.joinToString(", ", "[", "]")}")
		// Walks the column top to bottom; column 4 visits cells 4, 10, 16, 22, 28 and 34.
		for (index in 0..5) {
			if (index * 6 + column != excluded && this[index * 6 + column] == value) {
				return index * 6 + column
			}
		}
		return -1
	}

	fun IntArray.sudokuMatrixContains(value: Int, matrix: Int, excluded: Int): Int {
		if (this.size != 36 || value !in 1..6 || matrix !in 0..5)
			throw IndexOutOfBoundsException("这不是一个数独[$value at matrix:$matrix]:${this.joinToString(", ", "[", "]")}")
		// Box 3 gives ci 3 and ri 2, so the scan covers cells 15–17 and 21–23.
		val ci = matrix % 2 * 3
		val ri = matrix / 2 * 2
		for (r in 0..1) {
			for (c in 0..2) {
				if ((ri + r) * 6 + ci + c != excluded && this[(ri + r) * 6 + ci + c] == value) {
					return (ri + r) * 6 + ci + c
				}
			}
		}
		return -1
	}

	fun IntArray.sudokuDiagonalContains(value: Int, excluded: Int): Int {
		// The excluded cell picks the diagonal: c == r means the main one and c == 5 - r the
		// anti-diagonal. No cell of a 6×6 grid meets both, and cells on neither return -1 before
		// the size and value checks.
		val c = excluded % 6
		val r = excluded / 6
		if (c != r && c != 5 - r)
			return -1
		if (this.size == 36 && value in 1..6) {
			if (c == r) {
				for (index in 0..5) {
					if (index * 6 + index != excluded && this[index * 6 + index] == value) {
						return index * 6 + index
					}
				}
			} else {
				for (index in 0..5) {
					// The anti-diagonal is walked from the bottom-left: index 0 is cell 30 and
					// index 5 is cell 5.
					if ((5 - index) * 6 + index != excluded && this[(5 - index) * 6 + index] == value) {
						return (5 - index) * 6 + index
					}
				}
			}
			return -1
		}
		throw IndexOutOfBoundsException("这不是一个数独[$value at diagonal:]:${this.joinToString(", ", "[", "]")}")
	}

	fun IntArray.sudokuClapboardContains(value: Int, clapboards: LongArray, excluded: Int): Int {
		if (this.size != 36 || value !in 1..6)
			throw IndexOutOfBoundsException("这不是一个数独[$value at diagonal:]:${this.joinToString(", ", "[", "]")}")
		// Each long packs the first cell in its high 32 bits and the second in its low 32. Pairs
		// not touching excluded, pairs whose values differ by one and pairs holding a zero are
		// passed over; the first remaining pair returns the cell opposite excluded.
		clapboards.indices.forEach { index ->
			val a = (clapboards[index] shr 32).toInt()
			val b = (clapboards[index] and 0x00000000FFFFFFFFL).toInt()

			if (a != excluded && b != excluded) {
			}
			//帝堂大数等于小数+1
			else if (kotlin.math.abs(this[b] - this[a]) == 1) {
			}
			//有一个为0
			else if (this[a] == 0 || this[b] == 0) {
			}
			//帝堂大数等于小数+1
			else if (kotlin.math.abs(this[b] - this[a]) == 1) {
			} else
				return if (a == excluded) b else a
		}

		return -1
	}

	/**
	 * Implementing SudokuEx on the companion puts the grid extensions in scope for its functions.
	 */
	companion object : SudokuEx {
		/**
		 * Six 36-cell grids in the same row-major layout.
		 */
		val defaultArray = arrayListOf(
			intArrayOf(
				0,4,0,
				0,3,0,
				0,0,3,

				0,0,5,
				5,0,0,
				0,6,0,

				6,0,0,
				0, 0,2,
				3, 0,0,

				0,0,4,
				0,1,0,
				2,0,0),

			intArrayOf(0,0,5,
				4,2,0,
				4,0,0,

				0,0,3,
				0,2,0,
				0,6,0,

				6,0,0,
				0,0,1,
				0,0,3,

				0,0,2,
				0,0,6,
				1,0,0),

			intArrayOf(0,0,3,
				5,1,0,
				5,0,0,

				0,0,3,
				0,1,0,
				0,0,4,

				3,0,0,
				0, 6,0,
				2,0,0,

				6,0,0,
				0,3,0,
				0,5,0),

			intArrayOf(0,4,0,
				0,3,0,
				5,0,0,

				0,0,2,
				0,1,0,
				0,0,3,

				0,2,0,
				0, 0,1,
				3, 0,0,

				0,0,4,
				0,0,4,
				0,2,0),

			intArrayOf(0,4,0,
				1,0,0,
				3,0,0,

				2,0,0,
				1,3,0,
				0,6,0,

				5,0,0,
				0, 1,0,
				4,0,0,

				0,0,5,
				0,0,5,
				4,0,0),

			intArrayOf(5,4,1,
				6,2,3,
				3,2,6,

				1,4,5,
				1,3,4,
				2,5,6,

				2,6,5,
				3,1,4,
				4,1,3,

				5,6,2,
				6,5,2,
				4,3,0)
		)

		/**
		 * Fills every zero cell of answer from left to right, returning false if backtracking
		 * steps back past cell 0. temps needs 36 entries and records, for each cell, the next
		 * value to try.
		 */
		fun randomSudoku(answer: IntArray, temps: IntArray, isClapboard: Boolean): Boolean {
			// A permutation of 1..6 giving each cell's first candidate; it is reshuffled at each
			// new row and on every backtrack.
			val boxSnackbarRandom = IntArray(6) { it + 1 }.apply { shuffle() }

			var seat = 0
			// number is 0 on the first try at a cell, then the next value 1..6 to try; 7 means
			// every value is spent.
			var number = 0
			while (seat < 36) {
				// 遇到占位符，跳过
				if (answer[seat] != 0) {
					seat++
					number = 0
					continue
				}
				if (number == 0) {
					// With a permutation starting [3, 1, …] at seat 6, the first try is 3; later
					// tries run 1 through 6, so that value may be tried twice.
					answer[seat] = boxSnackbarRandom[seat % 6]
					number = 1
				} else if (number == 7) {
					boxSnackbarRandom.shuffle()
					// Backtrack: clear each cell whose temps is 7 and step back until a cell still
					// has values left. That cell is then zeroed and retried from its stored
					// number.
					while (true) {
						number = temps[seat]
						if (number != 7)
							break
						answer[seat] = 0
						temps[seat] = 0
						--seat
						if (seat < 0)
							return false
					}
					answer[seat] = 0
					continue
				} else {
					answer[seat] = number
					number++
				}
				// Store the next value now so that a later backtrack resumes from here.
				temps[seat] = number
				if (answer.sudokuRowContains(answer[seat], seat / 6, seat) >= 0) {
					answer[seat] = 0
					continue
				}
				if (answer.sudokuColumnContains(answer[seat], seat % 6, seat) >= 0) {
					answer[seat] = 0
					continue
				}
				// Box index of the cell: seat 20 (row 3, column 2) gives 1 * 2 + 0 = box 2.
				if (answer.sudokuMatrixContains(answer[seat], (seat / 6) / 2 * 2 + (seat % 6) / 3, seat) >= 0) {
					answer[seat] = 0
					continue
				}
				// Only the variant without pairs requires distinct values on the diagonals.
				if (!isClapboard) {
					if (answer.sudokuDiagonalContains(answer[seat], seat) >= 0) {
						answer[seat] = 0
						continue
					}
				}
				number = 0

				seat++
				if (seat % 6 == 0) {
					boxSnackbarRandom.shuffle()
				}
			}
			return true
		}

		fun createSudokuEx(level: Int): Pair<IntArray, LongArray> {
			// Levels above 3 build the pair variant, where blankCount is the number of fully
			// emptied boxes. For levels below 3, the negation of blankCount is the number of cells
			// refilled.
			val isClapboard = level > 3
			val answer = IntArray(36) { 0 }

			// A failed fill restarts generation with a fresh grid.
			if (!Companion.randomSudoku(answer, IntArray(36), isClapboard))
				return createSudokuEx(level)
			println(answer.getSudoku())
			// 题目
			val questions = answer.copyOf(36)
			val blankCount = level - 3
			// 缝隙
			val clapboards = if (isClapboard) {
				var clapboardI = 0
				// Sixty slots fit all 30 horizontal and 30 vertical neighbour pairs.
				val boxClapboard = LongArray(10 * 6)
				for (i in 0..6 * 6 - 1) {
					val c = i % 6
					val r = i / 6
					if (c < 5) {
						// 右
						if (kotlin.math.abs(answer[i] - answer[i + 1]) == 1) {
							// Packs i in the high 32 bits and its neighbour in the low 32, the
							// layout sudokuClapboardContains unpacks.
							boxClapboard[clapboardI++] = (i * 0x100000000L + (i + 1))
						}
					}
					if (r < 5) {
						// 下
						if (kotlin.math.abs(answer[i] - answer[i + 6]) == 1) {
							boxClapboard[clapboardI++] = (i * 0x100000000L + (i + 6))
						}
					}
				}

				// 挖空 level-3 个宫，其余每个宫只保留一格
				val boxOneCol = IntArray(6) { it }.apply { shuffle() }
				val boxRows = IntArray(6) { it }.apply { shuffle() }
				// Keeps only the first blankCount shuffled box numbers; -1 never matches a box.
				for (index in 0..5) {
					if (index >= blankCount)
						boxRows[index] = -1
				}
				for (row in 0..5) {
					for (column in 0..5) {
						// row 为宫序号，column 为宫内序号；选中的宫全部挖空，其余宫保留 boxOneCol[row] 这一格
						if (boxRows.contains(row) || column != boxOneCol[row]) {
							// Box 3, position 4 maps to (1 * 2 + 1) * 6 + 3 + 1 = cell 22.
							questions[(row / 2 * 2 + column / 3) * 6 + row % 2 * 3 + column % 3] = 0
						}
					}
				}
				boxClapboard.copyOf(clapboardI)
			}
			else {
				// 对角线上的格子全部挖空，每半行再挖一个非对角线格子
				val boxSnackbarRandom = IntArray(3) { it }.apply { shuffle() }
				// Each of the 12 half-rows holds exactly one diagonal cell, since r and 5 - r fall
				// in opposite halves. That cell and one shuffled off-diagonal cell are blanked,
				// leaving one given.
				for (i in 0..11) {
					var blankI = 0
					for (j in 0..2) {
						val n = i * 3 + boxSnackbarRandom[j]
						if ((n % 6) != (n / 6) && (n % 6) != (6 - (n / 6) - 1)) {
							if (blankI < 1) {
								blankI++
								questions[n] = 0
							}
							continue
						}
						questions[n] = 0
					}
					boxSnackbarRandom.shuffle()
				}
				// 等级低于 3 时，随机回填 3-level 个非对角线上的空格
				var filled = 0
				// filled counts down from 0 to blankCount, so level 1 refills 2 off-diagonal
				// blanks and level 3 refills none.
				while (filled > blankCount) {
					(0..35).random().let { n ->
						if ((n % 6) != (n / 6) && (n % 6) != (6 - (n / 6) - 1)
							&& questions[n] == 0) {
							questions[n] = answer[n]
							filled--
						}
					}
				}

				// The variant without pairs returns an empty pair list.
				LongArray(0)
			}
			return Pair(questions, clapboards)
		}
	}
}
