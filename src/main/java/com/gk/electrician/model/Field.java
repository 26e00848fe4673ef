package com.gk.electrician.model;

/**
 * Field tables: the sizes each difficulty level picks from, and which sides each element id
 * opens.
 */
public class Field {
    /**
     * fieldSizes[level][k] is one {rows, cols} pair for levels 0..4; level 5 takes the stored
     * custom size instead.
     */
    public static final int[][][] fieldSizes = {
            {{6, 6}, {7, 6}, {8, 6}},
            {{8, 8}, {10, 8}, {10, 10}},
            {{12, 10}, {14, 10}, {14, 12}},
            {{14, 12}, {16, 12}, {16, 14}},
            {{18, 14}, {20, 16}, {24, 18}}
    };

    /**
     * elementsConnections[id][side] tells whether the element id is open on a side: 0 up,
     * 1 right, 2 down, 3 left. Ids 0-14 are wires and lamps, 15-29 accumulators, 30 opens none.
     */
    public static final boolean[][] elementsConnections = {
            {false, true, false, true},   // 0 horizontal wire
            {true, false, true, false},   // 1 vertical wire
            {true, true, false, false},   // 2 north-east wire
            {false, true, true, false},   // 3 south-east wire
            {false, false, true, true},   // 4 south-west wire
            {true, false, false, true},   // 5 north-west wire
            {true, true, false, true},    // 6 north T wire
            {true, true, true, false},    // 7 east T wire
            {false, true, true, true},    // 8 south T wire
            {true, false, true, true},    // 9 west T wire
            {true, true, true, true},     // 10 cross wire
            {true, false, false, false},  // 11 north lamp
            {false, true, false, false},  // 12 east lamp
            {false, false, true, false},  // 13 south lamp
            {false, false, false, true},  // 14 west lamp
            {true, false, false, false},  // 15 north accumulator
            {false, true, false, false},  // 16 east accumulator
            {false, false, true, false},  // 17 south accumulator
            {false, false, false, true},  // 18 west accumulator
            {true, true, false, false},   // 19 north-east accumulator
            {false, true, true, false},   // 20 south-east accumulator
            {false, false, true, true},   // 21 south-west accumulator
            {true, false, false, true},   // 22 north-west accumulator
            {true, true, false, true},    // 23 north T accumulator
            {true, true, true, false},    // 24 east T accumulator
            {false, true, true, true},    // 25 south T accumulator
            {true, false, true, true},    // 26 west T accumulator
            {true, true, true, true},     // 27 cross accumulator
            {true, false, true, false},   // 28 north-south accumulator
            {false, true, false, true},   // 29 east-west accumulator
            {false, false, false, false}  // 30 empty
    };
}
