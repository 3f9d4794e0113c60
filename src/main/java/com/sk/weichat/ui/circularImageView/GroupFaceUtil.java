/*
 * Lays avatars out in cells of 75 or 50 pixels on a 150-pixel square, centring the grid vertically
 * and each row horizontally.
 */
package com.sk.weichat.ui.circularImageView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

/**
 * Draws up to five avatars into one square group head.
 */
public class GroupFaceUtil {
    public static final int SIZE = 150;

    public static Bitmap createGroupFace(int type, Context context, Bitmap[] bitmaps) {
        Bitmap face = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(face);
        canvas.drawColor(Color.LTGRAY);
        int count = Math.min(bitmaps.length, 5);
        // 一行最多三个，两行
        int columns = count <= 4 ? 2 : 3;
        int cell = SIZE / columns;
        int rows = (count + columns - 1) / columns;
        int top = (SIZE - rows * cell) / 2;
        for (int i = 0; i < count; i++) {
            // A null entry leaves its cell gray but keeps its position.
            if (bitmaps[i] == null) {
                continue;
            }
            int row = i / columns;
            int inRow = Math.min(columns, count - row * columns);
            // With 5 avatars the cell is 50 and top is 25; the second row holds 2, so it starts at
            // (150 - 100) / 2 = 25.
            int left = (SIZE - inRow * cell) / 2 + (i % columns) * cell;
            // The 2-pixel inset on each side leaves a gap between cells.
            Rect dst = new Rect(left + 2, top + row * cell + 2, left + cell - 2, top + (row + 1) * cell - 2);
            canvas.drawBitmap(bitmaps[i], null, dst, null);
        }
        return face;
    }
}
