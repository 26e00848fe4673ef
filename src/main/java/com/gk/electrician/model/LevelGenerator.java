/*
 * Builds a random connected board of the given size and returns it as element ids. Each cell is a
 * bit mask of its open sides (1 north, 2 east, 4 south, 8 west). Accumulators are placed first,
 * and wires grow outward from them through a randomized queue that only joins free cells, so each
 * joined cell hangs off exactly one accumulator's tree. A board is rebuilt until every cell has a
 * connection and the counts of straight pieces and dead ends stay under their limits; then each
 * mask is looked up in a table to get its id. On difficulty 3 growth may cross the board's edges.
 */
package com.gk.electrician.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class LevelGenerator {
    public final static int MAX_ROW_COUNT = 50;
    public final static int MAX_COL_COUNT = 50;

    /**
     * Above MAX_NORMAL_CELLS_COUNT cells the limits on lines and lamps are raised, and
     * MAX_OVERHEAD_CELLS_COUNT sets the scale of that rise.
     */
    private final static int MAX_NORMAL_CELLS_COUNT = 300;
    private final static int MAX_OVERHEAD_CELLS_COUNT = 2200;
    private final static int MAX_TOTAL_CELLS_COUNT = 2500;

    /**
     * The direction values are also the mask bits: a connection northward sets bit 1 on this cell
     * and bit 4 on its neighbour.
     */
    private final static int DIRECTION_NORTH = 1;
    private final static int DIRECTION_EAST = 2;
    private final static int DIRECTION_SOUTH = 4;
    private final static int DIRECTION_WEST = 8;

    private int rowCount;
    private int colCount;
    private int difficulty;
    private int accumCount;

    private FieldCell[][] field;

    private List<Cell> cellList = new ArrayList<Cell>();
    private Random random = new Random();

    /**
     * Stores the parameters for the helpers, then chooses 1 to rows * cols / 30 + 1 accumulators
     * using integer division. For a 10 x 10 board, 100 / 30 = 3, so nextInt(4) + 1 gives 1 to 4.
     */
    public int[][] generateField(int rowCount, int colCount, int difficulty) {
        this.rowCount = rowCount;
        this.colCount = colCount;
        this.difficulty = difficulty;
        this.accumCount = random.nextInt(rowCount * colCount / 30 + 1) + 1;
        createField();
        return mapField();
    }

    private void createField() {
        field = new FieldCell[rowCount][colCount];
        for (int i = 0; i < rowCount; ++i) {
            for (int j = 0; j < colCount; ++j) {
                field[i][j] = new FieldCell();
            }
        }
        final int totalCellsCount = rowCount * colCount;
        final double additionalLineCellsRange = 0.1;
        final double additionalLampCellsRange = 0.15;
        double additionalLineCellsKoeff = 0;
        double additionalLampCellsKoeff = 0;
        // Large fields are allowed a higher share of straight lines and lamps
        if (totalCellsCount > MAX_NORMAL_CELLS_COUNT) {
            // Grows with the logarithm of the excess cells. With 1000 cells the multiplier is ln
            // 700 / ln 2200 ≈ 0.85, so straight pieces must stay under 1000 x (0.20 + 0.085) = 285
            // and lamps under 1000 x (0.35 + 0.128) ≈ 477. At 2500 cells the multiplier reaches 1.
            double multiplier = (Math.log(totalCellsCount - MAX_NORMAL_CELLS_COUNT) /
                    Math.log(MAX_OVERHEAD_CELLS_COUNT));
            additionalLineCellsKoeff = multiplier * additionalLineCellsRange;
            additionalLampCellsKoeff = multiplier * additionalLampCellsRange;
        }
        boolean notGenerated = true;
        int tries = 0;
        // Every attempt starts from cleared masks, and the loop ends only when a board passes all
        // three checks.
        do {
            initializeField();
            final int cellsGenerated = fillField();
            final int linesCount = linesWiresCount();
            final int lampsCount = lampsCount();
            // cellsGenerated equal to the total means no cell, accumulators included, was left
            // without a connection.
            if ((cellsGenerated == totalCellsCount)
                && linesCount < (totalCellsCount * (0.20 + additionalLineCellsKoeff))
                && lampsCount < (totalCellsCount * (0.35 + additionalLampCellsKoeff))) {
                notGenerated = false;
            }
            tries++;
        } while (notGenerated);
    }

    private void initializeField() {
        for (int i = 0; i < rowCount; ++i) {
            for (int j = 0; j < colCount; ++j) {
                field[i][j].mask = 0;
                field[i][j].isAccumulator = false;
            }
        }
    }

    /**
     * Works the queue from its front. With chance 1/2 the front cell gets one connection, a second
     * one with chance 3/4 and, on boards over 50 cells, a third with chance 1/5; each new
     * neighbour joins the back of the queue. Otherwise the cell is appended again, and in both
     * cases the front entry is then removed. Returns how many cells ended with a nonzero mask.
     */
    private int fillField() {
        cellList.clear();
        createAccumulators();
        while (!cellList.isEmpty()) {
            if (random.nextBoolean()) {
                addRandomConnection();
                if (random.nextInt(4) < 3) {
                    addRandomConnection();
                }
                if (rowCount * colCount > 50) {
                    if (random.nextInt(5) == 0) {
                        addRandomConnection();
                    }
                }
            } else {
                // Appending before index 0 is removed keeps this cell queued for a later turn.
                cellList.add(cellList.get(0));
            }

            cellList.remove(0);
        }
        int cellsCreated = 0;
        for (int i = 0; i < rowCount; ++i) {
            for (int j = 0; j < colCount; ++j) {
                if (field[i][j].mask != 0) {
                    cellsCreated += 1;
                }
            }
        }
        return cellsCreated;
    }

    /**
     * An accumulator counts as taken even while its mask is 0, so growth never enters another
     * source and two trees never join.
     */
    private boolean isCellFree(int i, int j) {
        return (field[i][j].mask == 0) && (!field[i][j].isAccumulator);
    }

    /**
     * Draws positions until a free one comes up, so no two accumulators share a cell. accumCount
     * is at most rows * cols / 30 + 1, which fits on any board with at least one cell.
     */
    private void createAccumulators() {
        for (int i = 0; i < accumCount; ++i) {
            Cell cell = new Cell();
            cell.i = random.nextInt(rowCount);
            cell.j = random.nextInt(colCount);
            while (!isCellFree(cell.i, cell.j)) {
                cell.i = random.nextInt(rowCount);
                cell.j = random.nextInt(colCount);
            }
            field[cell.i][cell.j].isAccumulator = true;
            cellList.add(cell);
        }
    }

    /**
     * Masks 0x5 (north and south) and 0xA (east and west) are straight pieces; accumulators are
     * not counted.
     */
    private int linesWiresCount() {
        int count = 0;
        for (int i = 0; i < rowCount; ++i) {
            for (int j = 0; j < colCount; ++j) {
                if ((!field[i][j].isAccumulator) && ((field[i][j].mask == 0x5) || (field[i][j].mask == 0xA))) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Masks with a single bit are dead ends; mapField turns them into ids 11 to 14, the ids that
     * Electrician treats as lamps.
     */
    private int lampsCount() {
        int count = 0;
        for (int i = 0; i < rowCount; ++i) {
            for (int j = 0; j < colCount; ++j) {
                if ((!field[i][j].isAccumulator)
                        && ((field[i][j].mask == 0x1) || (field[i][j].mask == 0x2)
                        || (field[i][j].mask == 0x4) || (field[i][j].mask == 0x8))) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Each connection sets the matching bit on both cells, so the two sides always agree. If the
     * front cell has no free neighbour, nothing changes, and fillField still removes it from the
     * front.
     */
    private void addRandomConnection() {
        Cell currentCell = cellList.get(0);
        List<Cell> nearElements = findNearElements(currentCell.i, currentCell.j);
        if (nearElements.size() != 0) {
            Cell destCell = nearElements.get(random.nextInt(nearElements.size()));
            switch (destCell.direction) {
                case DIRECTION_NORTH:
                    field[currentCell.i][currentCell.j].mask = field[currentCell.i][currentCell.j].mask | 0x1;
                    field[destCell.i][destCell.j].mask = field[destCell.i][destCell.j].mask | 0x4;
                    break;
                case DIRECTION_EAST:
                    field[currentCell.i][currentCell.j].mask = field[currentCell.i][currentCell.j].mask | 0x2;
                    field[destCell.i][destCell.j].mask = field[destCell.i][destCell.j].mask | 0x8;
                    break;
                case DIRECTION_SOUTH:
                    field[currentCell.i][currentCell.j].mask = field[currentCell.i][currentCell.j].mask | 0x4;
                    field[destCell.i][destCell.j].mask = field[destCell.i][destCell.j].mask | 0x1;
                    break;
                case DIRECTION_WEST:
                    field[currentCell.i][currentCell.j].mask = field[currentCell.i][currentCell.j].mask | 0x8;
                    field[destCell.i][destCell.j].mask = field[destCell.i][destCell.j].mask | 0x2;
                    break;
            }
            cellList.add(destCell);
        }
    }

    // On difficulty 3 the neighbours wrap around the field edges
    private List<Cell> findNearElements(int i, int j) {
        // Collects each free neighbour with the direction that leads to it. On difficulty 3 a cell
        // in row 0 treats row rowCount - 1 as its northern neighbour, and the other edges wrap the
        // same way.
        List<Cell> nearElements = new ArrayList<Cell>();
        nearElements.clear();

        if (i > 0) {
            if (isCellFree(i - 1, j)) {
                nearElements.add(new Cell(i - 1, j, DIRECTION_NORTH));
            }
        } else {
            if (difficulty == 3) {
                if (isCellFree(rowCount - 1, j)) {
                    nearElements.add(new Cell(rowCount - 1, j, DIRECTION_NORTH));
                }
            }
        }

        if (i < rowCount - 1) {
            if (isCellFree(i + 1, j)) {
                nearElements.add(new Cell(i + 1, j, DIRECTION_SOUTH));
            }
        } else {
            if (difficulty == 3) {
                if (isCellFree(0, j)) {
                    nearElements.add(new Cell(0, j, DIRECTION_SOUTH));
                }
            }
        }

        if (j > 0) {
            if (isCellFree(i, j - 1)) {
                nearElements.add(new Cell(i, j - 1, DIRECTION_WEST));
            }
        } else {
            if (difficulty == 3) {
                if (isCellFree(i, colCount - 1)) {
                    nearElements.add(new Cell(i, colCount - 1, DIRECTION_WEST));
                }
            }
        }

        if (j < colCount - 1) {
            if (isCellFree(i, j + 1)) {
                nearElements.add(new Cell(i, j + 1, DIRECTION_EAST));
            }
        } else {
            if (difficulty == 3) {
                if (isCellFree(i, 0)) {
                    nearElements.add(new Cell(i, 0, DIRECTION_EAST));
                }
            }
        }
        return nearElements;
    }

    // Both tables are indexed by the cell's connection mask
    private int[][] mapField() {
        // Mask 0 maps to 30, single bits to 11–14, 0x5 and 0xA to 1 and 0, which rotateCell swaps,
        // and 0xF to 10, which rotateCell leaves unchanged.
        final int[] wires = {
                30, 11, 12, 2,
                13, 1, 3, 7,
                14, 5, 0, 6,
                4, 9, 8, 10
        };

        // Masks 1 to 15 map to the accumulator ids 15 to 29, each used once; mask 15 gives 27,
        // which rotateCell does not turn.
        final int[] accumulators = {
                30, 15, 16, 19,
                17, 28, 20, 24,
                18, 22, 29, 23,
                21, 26, 25, 27
        };

        int[][] intField = new int[rowCount][colCount];
        for (int i = 0; i < rowCount; ++i) {
            for (int j = 0; j < colCount; ++j) {
                if (!field[i][j].isAccumulator) {
                    intField[i][j] = wires[field[i][j].mask];
                } else intField[i][j] = accumulators[field[i][j].mask];
            }
        }
        return intField;
    }

    /**
     * Working state for one cell: mask holds its open sides as bits and isAccumulator marks a
     * source. initializeField resets both on every attempt.
     */
    private class FieldCell {
        public int mask = 0;
        public boolean isAccumulator = false;
    }

    /**
     * Serves as a queue entry and as a neighbour candidate. direction only matters for candidates,
     * where it is the side of the current cell that leads to this one.
     */
    private class Cell {
        public int i = 0;
        public int j = 0;
        public int direction = 0;

        public Cell() {

        }

        public Cell(int i, int j, int direction) {
            this.i = i;
            this.j = j;
            this.direction = direction;
        }
    }
}
