/*
 * Static shortcuts over the application's Resources, reached through Utils.getContext, so they
 * work only after Utils.init. The typed-array helpers turn each entry of an array resource into an
 * id or a decoded bitmap and then recycle the TypedArray. The other methods forward directly to
 * Resources or ContextCompat.
 */
package com.zentatro.baselibrary.utils;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ResourcesUtils {
    public static Resources getResource() {
        return Utils.getContext().getResources();
    }

    public static String getStrByResId(int id) {
        return getResource().getString(id);
    }

    public static String getStrByResidWithFormat(int id, Object... params) {
        // The resource string is the format pattern: a resource "%d items" with params 3 gives "3
        // items".
        return String.format(getStrByResId(id), params);
    }

    public static List<Integer> getListIdFromArrayRes(int id) {
        TypedArray typedArray = getResource().obtainTypedArray(id);
        List<Integer> list = new ArrayList<>();
        for (int index = 0; index < typedArray.length(); index++) {
            // Any entry that is not a resource reference yields 0, the default passed here.
            list.add(typedArray.getResourceId(index, 0));
        }
        // recycle returns the TypedArray to the system and it must not be read afterwards, which
        // is why the list is fully built first.
        typedArray.recycle();
        return list;
    }

    public static List<Bitmap> getListBitmapFromArrayRes(int id) {
        TypedArray typedArray = getResource().obtainTypedArray(id);
        List<Bitmap> list = new ArrayList<>();
        for (int index = 0; index < typedArray.length(); index++) {
            list.add(BitmapFactory.decodeResource(getResource(), typedArray.getResourceId(index, 0)));
        }
        typedArray.recycle();
        return list;
    }

    public static List<String> getListStringFromArrayRes(int id) {
        // Arrays.asList returns a fixed-size list backed by the array, so calling add or remove on
        // it throws UnsupportedOperationException.
        return Arrays.asList(getResource().getStringArray(id));
    }

    public static String[] getStrArrayFromArrayRes(int id) {
        return getResource().getStringArray(id);
    }

    public static int getColor(int id) {
        return ContextCompat.getColor(Utils.getContext(), id);
    }

    public static Drawable getDrawable(int id) {
        return ContextCompat.getDrawable(Utils.getContext(), id);
    }

    public static float getDimenPx(int id) {
        return getResource().getDimension(id);
    }

    /**
     * getDimensionPixelOffset truncates. At density 1.0, a 1.5dp value gives 1 here, 2 from
     * getDimenPixelSize, and 1.5 from getDimenPx.
     */
    public static int getDimenPixelOffset(int id) {
        return getResource().getDimensionPixelOffset(id);
    }

    public static int getDimenPixelSize(int id) {
        return getResource().getDimensionPixelSize(id);
    }
}
