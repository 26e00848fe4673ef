/*
 * Holds one puzzle board as a matrix of element ids, with a parallel matrix that records which
 * cells are powered, and keeps the board and game settings in Android SharedPreferences.
 * loadGeneratedField picks a size from the difficulty level, asks LevelGenerator for a board,
 * turns each cell a random number of quarter steps and then recomputes power. touchAt turns one
 * cell and recomputes power, and isSolved checks that every lamp is powered. Power is never
 * stored: a flood fill from every accumulator rebuilds it after each change and after a saved
 * board is restored. Saving writes sizes, counters and the flattened board as one JSON string, and
 * restoring reads them back in that order.
 */
package com.gk.electrician.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.gk.electrician.activities.ElectricianApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Electrician {
    private static final String STORAGE_FILE = "electrician_settings";
    private static final String ELECTRICIAN_FIELD_DATA = "electrician_data";
    private static final String DIFFICULTY_LEVEL = "dificulty_level";
    private static final String DIFFICULTY_LEVEL_CUSTOM_ROW_COUNT = "DIFFICULTY_LEVEL_CUSTOM_ROW_COUNT";
    private static final String DIFFICULTY_LEVEL_CUSTOM_COL_COUNT = "DIFFICULTY_LEVEL_CUSTOM_COL_COUNT";

    /**
     * The same generator builds every new board; each generateField call passes it the row count,
     * column count and difficulty afresh.
     */
    private LevelGenerator generator = new LevelGenerator();

    /**
     * Board dimensions used as bounds by the loops in this class; they must hold the board's size
     * before the matrices are built or rebuilt, because those loops read these fields and not the
     * array lengths.
     */
    private int rowCount;
    private int colCount;

    /**
     * Element ids in rows and columns, so currentMatrix[i][j] is row i, column j; rotateCell
     * changes single ids, while generation and restore replace the whole matrix.
     */
    private int[][] currentMatrix;
    /**
     * True where a cell is reached from an accumulator through matching openings; recountActivity
     * derives it from currentMatrix, so it has to be rebuilt after any id changes.
     */
    private boolean[][] activeMatrix;
    /**
     * Once this is true, isSolved returns true without scanning again; resetCounters clears it and
     * restore sets it from saved data.
     */
    private boolean solved;

    private Random random = new Random();

    /**
     * Defaults to 1. On level 3 the board wraps at its edges, both in generation and in the power
     * fill; level 5 takes its size from the stored custom counts; any other value indexes
     * Field.fieldSizes directly.
     */
    private int difficultyLevel = 1;
    private int clickCount;
    private long elapsedTime;

    public void setDifficultyLevel(int difficultyLevel) {
        this.difficultyLevel = difficultyLevel;
    }

    public int getDifficultyLevel() {
        return difficultyLevel;
    }

    /**
     * Builds a fresh board. The size is chosen first because generateField and its loops read
     * rowCount and colCount, and the counters are reset last so the new board starts with zero
     * clicks, zero time and not solved.
     */
    public void loadGeneratedField() {
        // Level 5 uses the user-defined field size
        if (difficultyLevel != 5) {
            // Picks one of the sizes listed for this level with equal chance; each entry holds the
            // row count at index 0 and the column count at index 1.
            int fieldSizeId = random.nextInt(Field.fieldSizes[difficultyLevel].length);
            rowCount = Field.fieldSizes[difficultyLevel][fieldSizeId][0];
            colCount = Field.fieldSizes[difficultyLevel][fieldSizeId][1];
        } else {
            rowCount = getCustomDifficultyLevelRowCount();
            colCount = getCustomDifficultyLevelColCount();
            // The stored custom counts read as 8 when they were never saved; a stored 0 becomes 10
            // here, so a custom size of 0 x 12 gives a 10 x 12 board.
            if (rowCount == 0) rowCount = 10;
            if (colCount == 0) colCount = 10;
        }
        generateField();
        resetCounters();
    }

    /**
     * The ids come straight from the generator's connection masks; the random turns scramble them
     * afterwards, and recountActivity then marks power for the scrambled board.
     */
    private void generateField() {
        currentMatrix = generator.generateField(rowCount, colCount, difficultyLevel);
        // activeMatrix must have the new size before recountActivity writes to it; Java already
        // fills a new boolean array with false, and the loop sets the same value again.
        activeMatrix = new boolean[rowCount][colCount];
        for (int i = 0; i < rowCount; ++i) {
            for (int j = 0; j < colCount; ++j) {
                activeMatrix[i][j] = false;
            }
        }
        obfuscateField();
        recountActivity();
    }

    private void resetCounters() {
        clickCount = 0;
        elapsedTime = 0;
        solved = false;
    }

    /**
     * Turns each cell 0 to 3 quarter steps. A first draw of 0 is drawn again once, so a cell stays
     * unturned with probability 1/4 x 1/4 = 1/16 instead of 1/4.
     */
    private void obfuscateField() {
        for (int i = 0; i < rowCount; ++i) {
            for (int j = 0; j < colCount; ++j) {
                int turnCount = random.nextInt(4);
                if (turnCount == 0) turnCount = random.nextInt(4);
                for (int k = 0; k < turnCount; ++k) {
                    rotateCell(i, j);
                }
            }
        }
    }

    public int getMatrixElement(int i, int j) {
        return currentMatrix[i][j];
    }

    /**
     * Handles one tap. The cell turns by one quarter, power is recomputed over the whole board
     * because one turn can connect or cut off any number of cells, and the tap is counted.
     */
    public void touchAt(int i, int j) {
        rotateCell(i, j);
        recountActivity();
        clickCount++;
    }

    /**
     * Changes only the bound used by the loops and leaves the matrices at their size; getRowCount
     * reads the matrix instead of this field.
     */
    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public void setColCount(int colCount) {
        this.colCount = colCount;
    }

    /**
     * Reads the size from currentMatrix, so a board must have been generated or restored first;
     * getColCount also needs at least one row.
     */
    public int getRowCount() {
        return currentMatrix.length;
    }

    public int getColCount() {
        return currentMatrix[0].length;
    }

    // Each element id is replaced by the id of the same element turned by a quarter
    private void rotateCell(int i, int j) {
        // The ids form cycles: 0 and 1 swap, 28 and 29 swap, and 2–5, 6–9, 11–14, 15–18, 19–22 and
        // 23–26 each go round in four steps, so four taps bring any cell back to where it started.
        // Ids not listed, such as 10, 27 and 30, keep their value.
        switch (currentMatrix[i][j]) {
            case 0: currentMatrix[i][j] = 1; break;
            case 1: currentMatrix[i][j] = 0; break;
            case 2: currentMatrix[i][j] = 3; break;
            case 3: currentMatrix[i][j] = 4; break;
            case 4: currentMatrix[i][j] = 5; break;
            case 5: currentMatrix[i][j] = 2; break;
            case 6: currentMatrix[i][j] = 7; break;
            case 7: currentMatrix[i][j] = 8; break;
            case 8: currentMatrix[i][j] = 9; break;
            case 9: currentMatrix[i][j] = 6; break;
            case 11: currentMatrix[i][j] = 12; break;
            case 12: currentMatrix[i][j] = 13; break;
            case 13: currentMatrix[i][j] = 14; break;
            case 14: currentMatrix[i][j] = 11; break;
            case 15: currentMatrix[i][j] = 16; break;
            case 16: currentMatrix[i][j] = 17; break;
            case 17: currentMatrix[i][j] = 18; break;
            case 18: currentMatrix[i][j] = 15; break;
            case 19: currentMatrix[i][j] = 20; break;
            case 20: currentMatrix[i][j] = 21; break;
            case 21: currentMatrix[i][j] = 22; break;
            case 22: currentMatrix[i][j] = 19; break;
            case 23: currentMatrix[i][j] = 24; break;
            case 24: currentMatrix[i][j] = 25; break;
            case 25: currentMatrix[i][j] = 26; break;
            case 26: currentMatrix[i][j] = 23; break;
            case 28: currentMatrix[i][j] = 29; break;
            case 29: currentMatrix[i][j] = 28; break;
            default: break;
        }
    }

    /**
     * True only when the current cell is open on side direction and the neighbour is open on the
     * opposite side, direction + 2 mod 4. The sides are 0 up, 1 right, 2 down and 3 left, matching
     * the neighbour offsets the power fill uses.
     */
    private boolean isConnected(int currentElement, int nearElement, int direction) {
        switch (direction) {
            case 0: return (Field.elementsConnections[currentElement][0] && Field.elementsConnections[nearElement][2]);
            case 1: return (Field.elementsConnections[currentElement][1] && Field.elementsConnections[nearElement][3]);
            case 2: return (Field.elementsConnections[currentElement][2] && Field.elementsConnections[nearElement][0]);
            case 3: return (Field.elementsConnections[currentElement][3] && Field.elementsConnections[nearElement][1]);
            default: return false;
        }
    }

    // On difficulty level 3 the field wraps around at its edges
    private void recountActivityForAccumulator(int i, int j) {
        // Depth-first fill. A neighbour is marked before the recursive call, so each cell is
        // entered at most once per recount and a closed loop of wires cannot recurse forever. For
        // example, on level 3 a cell in row 0 checks its upper side against row rowCount - 1 of
        // the same column.
        if (i - 1 >= 0) {
            if (!activeMatrix[i - 1][j] && isConnected(currentMatrix[i][j], currentMatrix[i - 1][j], 0)) {
                activeMatrix[i - 1][j] = true;
                recountActivityForAccumulator(i - 1, j);
            }
        } else if (difficultyLevel == 3) {
            if (!activeMatrix[rowCount - 1][j] && isConnected(currentMatrix[i][j], currentMatrix[rowCount - 1][j], 0)) {
                activeMatrix[rowCount - 1][j] = true;
                recountActivityForAccumulator(rowCount - 1, j);
            }
        }
        if (j + 1 < colCount) {
            if (!activeMatrix[i][j + 1] && isConnected(currentMatrix[i][j], currentMatrix[i][j + 1], 1)) {
                activeMatrix[i][j + 1] = true;
                recountActivityForAccumulator(i, j + 1);
            }
        } else if (difficultyLevel == 3) {
            if (!activeMatrix[i][0] && isConnected(currentMatrix[i][j], currentMatrix[i][0], 1)) {
                activeMatrix[i][0] = true;
                recountActivityForAccumulator(i, 0);
            }
        }
        if (i + 1 < rowCount) {
            if (!activeMatrix[i + 1][j] && isConnected(currentMatrix[i][j], currentMatrix[i + 1][j], 2)) {
                activeMatrix[i + 1][j] = true;
                recountActivityForAccumulator(i + 1, j);
            }
        } else if (difficultyLevel == 3) {
            if (!activeMatrix[0][j] && isConnected(currentMatrix[i][j], currentMatrix[0][j], 2)) {
                activeMatrix[0][j] = true;
                recountActivityForAccumulator(0, j);
            }
        }
        if (j - 1 >= 0) {
            if (!activeMatrix[i][j - 1] && isConnected(currentMatrix[i][j], currentMatrix[i][j - 1], 3)) {
                activeMatrix[i][j - 1] = true;
                recountActivityForAccumulator(i, j - 1);
            }
        } else if (difficultyLevel == 3) {
            if (!activeMatrix[i][colCount - 1] && isConnected(currentMatrix[i][j], currentMatrix[i][colCount - 1], 3)) {
                activeMatrix[i][colCount - 1] = true;
                recountActivityForAccumulator(i, colCount - 1);
            }
        }
    }

    private void clearActivity() {
        for (int i = 0; i < rowCount; ++i) {
            for (int j = 0; j < colCount; ++j) {
                activeMatrix[i][j] = false;
            }
        }
    }

    /**
     * Ids 15 to 29 are power sources; recountActivity starts a fill from each one.
     */
    public static boolean isAccumulator(int wireId) {
        return (wireId >= 15 && wireId <= 29);
    }

    /**
     * Clearing first is required: the fill only spreads into cells that are still false, so marks
     * left from the previous state would stop or fake the spread. Each accumulator marks itself
     * active and then spreads to what it reaches.
     */
    private void recountActivity() {
        clearActivity();
        for (int i = 0; i < rowCount; ++i) {
            for (int j = 0; j < colCount; ++j) {
                if (isAccumulator(currentMatrix[i][j])) {
                    activeMatrix[i][j] = true;
                    recountActivityForAccumulator(i, j);
                }
            }
        }
    }

    /**
     * Flattens the board row by row, so cell (i, j) goes to index colCount * i + j; with 3
     * columns, cell (1, 2) lands at 5. intArrayToField reverses this with the same formula, so
     * both must use the same colCount.
     */
    private int[] fieldToIntArray() {
        int[] outArray = new int[rowCount * colCount];
        for (int i = 0; i < rowCount; ++i) {
            for (int j = 0; j < colCount; ++j) {
                outArray[colCount * i + j] = currentMatrix[i][j];
            }
        }
        return outArray;
    }

    /**
     * Allocates from rowCount and colCount, which must already hold the saved size; the array
     * needs at least rowCount * colCount entries.
     */
    private void intArrayToField(int[] array) {
        currentMatrix = new int[rowCount][colCount];
        for (int i = 0; i < rowCount; ++i) {
            for (int j = 0; j < colCount; ++j) {
                currentMatrix[i][j] = array[colCount * i + j];
            }
        }
    }

    /**
     * Ids 11 to 14 are lamps, and they are the only cells that isSolved requires to be powered.
     */
    private boolean isLamp(int element) {
        return (element >= 11 && element <= 14);
    }

    public boolean[][] getActiveMatrix() {
        return activeMatrix;
    }

    public void setActiveMatrix(boolean[][] activeMatrix) {
        this.activeMatrix = activeMatrix;
    }

    /**
     * Covers ids 6 to 10. rotateCell cycles 6–9 and leaves 10 unchanged.
     */
    public static boolean isMultiConnectionWire(int wireId) {
        return (wireId >= 6 && wireId <= 10);
    }

    /**
     * Scans every lamp and returns false at the first one without power. If no lamp is unpowered,
     * including on a board with no lamps, the result is true and is kept in solved, so later calls
     * return true without scanning.
     */
    public boolean isSolved() {
        if (!solved) {
            for (int i = 0; i < rowCount; ++i) {
                for (int j = 0; j < colCount; ++j) {
                    if (isLamp(currentMatrix[i][j])) {
                        if (!activeMatrix[i][j]) {
                            return solved = false;
                        }
                    }
                }
            }
        }
        return solved = true;
    }

    public int getClickCount() {
        return clickCount;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    /**
     * The caller adds time in pieces; loadGeneratedField resets it to 0 and restore replaces it.
     */
    public void appendElapsedTime(long time) {
        elapsedTime += time;
    }

    /**
     * Stores sizes, level, counters and the flattened board, but not activeMatrix, because restore
     * recomputes it. Returns null if any put throws, and saveGameSession then removes the saved
     * entry.
     */
    private JSONObject getGameState() {
        JSONObject data = new JSONObject();
        try {
            data.put("rowCount", rowCount);
            data.put("colCount", colCount);
            data.put("difficultyLevel", difficultyLevel);
            data.put("clickCount", clickCount);
            data.put("elapsedTime", elapsedTime);
            data.put("solved", solved);
            int[] fieldArray = fieldToIntArray();
            List<Integer> list = new ArrayList<Integer>();
            for (int i : fieldArray) {
                list.add(i);
            }
            JSONArray field = new JSONArray(list);
            data.put("field", field);
        } catch (JSONException e) {
            e.printStackTrace();
            data = null;
        }
        return data;
    }

    /**
     * Order matters: rowCount and colCount are read before intArrayToField and before the new
     * activeMatrix is made, and both size themselves from them. If the field array throws a
     * JSONException, the counters and sizes set before it are kept.
     */
    private void restoreGameState(JSONObject savedState) {
        try {
            rowCount = savedState.optInt("rowCount");
            colCount = savedState.optInt("colCount");
            difficultyLevel = savedState.optInt("difficultyLevel");
            clickCount =  savedState.optInt("clickCount");
            elapsedTime =  savedState.optInt("elapsedTime");
            solved = savedState.optBoolean("solved");
            JSONArray field = savedState.getJSONArray("field");
            int[] fieldArray = new int[field.length()];
            for (int i = 0; i < fieldArray.length; ++i) {
                fieldArray[i] = field.getInt(i);
            }
            intArrayToField(fieldArray);
            // Power is rebuilt from the restored ids and not read from the save, so the restored
            // board shows exactly what its ids connect.
            activeMatrix = new boolean[rowCount][colCount];
            clearActivity();
            recountActivity();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when nothing is stored or the stored text does not parse as JSON, so
     * hasSavedSession treats unreadable data as no session.
     */
    private static JSONObject getSavedSessionState() {
        SharedPreferences sp = ElectricianApplication.getInstance().getSharedPreferences(STORAGE_FILE,
                Context.MODE_PRIVATE);
        String json = sp.getString(ELECTRICIAN_FIELD_DATA, null);
        if (json != null) {
            try {
                return new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * commit writes synchronously. All settings in this class share the one STORAGE_FILE
     * preferences file, each under its own key.
     */
    public void saveGameSession() {
        SharedPreferences sp = ElectricianApplication.getInstance().getSharedPreferences(STORAGE_FILE,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        JSONObject gameState = getGameState();
        if (gameState != null) {
            editor.putString(ELECTRICIAN_FIELD_DATA, gameState.toString());
        } else {
            editor.remove(ELECTRICIAN_FIELD_DATA);
        }
        editor.commit();
    }

    public void restoreGameSession() {
        restoreGameState(getSavedSessionState());
    }

    public static boolean hasSavedSession() {
        return (getSavedSessionState() != null);
    }

    public static void clearSavedSession() {
        SharedPreferences sp = ElectricianApplication.getInstance().getSharedPreferences(STORAGE_FILE,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(ELECTRICIAN_FIELD_DATA);
        editor.commit();
    }

    public static void saveDifficultyLevel(int difficultyLevel) {
        SharedPreferences sp = ElectricianApplication.getInstance().getSharedPreferences(STORAGE_FILE,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(DIFFICULTY_LEVEL, difficultyLevel);
        editor.commit();
    }

    /**
     * Returns 0 when no level was saved.
     */
    public static int loadDifficultyLevel() {
        SharedPreferences sp = ElectricianApplication.getInstance().getSharedPreferences(STORAGE_FILE,
                Context.MODE_PRIVATE);
        return sp.getInt(DIFFICULTY_LEVEL, 0);
    }

    public static void setCustomDifficultyLevelRowCount(int rowCount) {
        SharedPreferences sp = ElectricianApplication.getInstance().getSharedPreferences(STORAGE_FILE,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(DIFFICULTY_LEVEL_CUSTOM_ROW_COUNT, rowCount);
        editor.commit();
    }

    public static void setCustomDifficultyLevelColCount(int colCount) {
        SharedPreferences sp = ElectricianApplication.getInstance().getSharedPreferences(STORAGE_FILE,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(DIFFICULTY_LEVEL_CUSTOM_COL_COUNT, colCount);
        editor.commit();
    }

    /**
     * Reads as 8 when unset; loadGeneratedField replaces a stored 0 with 10.
     */
    public static int getCustomDifficultyLevelRowCount() {
        SharedPreferences sp = ElectricianApplication.getInstance().getSharedPreferences(STORAGE_FILE,
                Context.MODE_PRIVATE);
        return sp.getInt(DIFFICULTY_LEVEL_CUSTOM_ROW_COUNT, 8);
    }

    public static int getCustomDifficultyLevelColCount() {
        SharedPreferences sp = ElectricianApplication.getInstance().getSharedPreferences(STORAGE_FILE,
                Context.MODE_PRIVATE);
        return sp.getInt(DIFFICULTY_LEVEL_CUSTOM_COL_COUNT, 8);
    }

}
