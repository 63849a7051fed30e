package com.alvevia.effects;

/** Remembers where the next bounded crop scan should continue. */
final class CropScanCursor {
    private int nextColumn;

    int start(int columnCount) {
        if (columnCount <= 0) return 0;
        // floorMod keeps the stored column in range even after the column count changes.
        return Math.floorMod(nextColumn, columnCount);
    }

    void advance(int columns, int columnCount) {
        if (columnCount <= 0 || columns <= 0) return;
        nextColumn = Math.floorMod(start(columnCount) + columns, columnCount);
    }
}
