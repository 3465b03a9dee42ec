package com.sydelix.lcm.base.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Looks up resources by name in the context's own package through getIdentifier, which returns 0
 * for unknown names. Style names are the declared ones, dots included
 * ("LCMBaseTransparentDialog.ProgressDialog"): aapt registers a style under its declared name and
 * only the R field turns the dot into '_'.
 */
public class LCMResource {

    private static final String TAG = LCMResource.class.getSimpleName();
    private static final String STRING_CLASS_NAME = "string";
    private static final String LAYOUT_CLASS_NAME = "layout";
    private static final String COLOR_CLASS_NAME = "color";
    private static final String DRAWABLE_CLASS_NAME = "drawable";
    private static final String STYLE_CLASS_NAME = "style";
    private static final String RAW_CLASS_NAME = "raw";
    private static final String ID_CLASS_NAME = "id";
    private static final String DIMEN_CLASS_NAME = "dimen";
    private static final String ARRAY_CLASS_NAME = "array";

    private static LCMResource mInstance;

    private final Context mContext;
    private final Resources mResources;
    private final LayoutInflater mInflater;

    private LCMResource(Context context) {
        mContext = context;
        mResources = context.getResources();
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Keeps the first context given (BaseApplication passes the Application).
     */
    public static synchronized LCMResource getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new LCMResource(context);
        }
        return mInstance;
    }

    private int identifier(String name, String type) {
        if (name == null) {
            return 0;
        }
        int id = mResources.getIdentifier(name, type, mContext.getPackageName());
        if (id == 0) {
            LCMLog.w(TAG, "resource not found: " + type + "/" + name);
        }
        return id;
    }

    public int getId(String name) {
        return identifier(name, ID_CLASS_NAME);
    }

    /**
     * Returns null when no string has this name.
     */
    public String getString(String name) {
        int id = identifier(name, STRING_CLASS_NAME);
        return id == 0 ? null : mResources.getString(id);
    }

    public String getString(String name, Object... formatArgs) {
        int id = identifier(name, STRING_CLASS_NAME);
        return id == 0 ? null : mResources.getString(id, formatArgs);
    }

    public String[] getStringArray(String name) {
        int id = identifier(name, ARRAY_CLASS_NAME);
        return id == 0 ? null : mResources.getStringArray(id);
    }

    /**
     * Inflated without a root. Returns null for an unknown name.
     */
    public View getLayoutForView(String name) {
        int id = identifier(name, LAYOUT_CLASS_NAME);
        return id == 0 ? null : mInflater.inflate(id, null);
    }

    public int getLayoutForId(String name) {
        return identifier(name, LAYOUT_CLASS_NAME);
    }

    public int getStyle(String name) {
        return identifier(name, STYLE_CLASS_NAME);
    }

    /**
     * Returns null for an unknown name.
     */
    public Drawable getDrawable(String name) {
        int id = identifier(name, DRAWABLE_CLASS_NAME);
        return id == 0 ? null : mResources.getDrawable(id, mContext.getTheme());
    }

    public int getDrawableForId(String name) {
        return identifier(name, DRAWABLE_CLASS_NAME);
    }

    /**
     * The colour value (ARGB) of the named colour resource.
     */
    public int getColor(String name) {
        return mResources.getColor(identifier(name, COLOR_CLASS_NAME), mContext.getTheme());
    }

    /**
     * The colour value (ARGB), for spans and paints.
     */
    public int getColorRes(String name) {
        return getColor(name);
    }

    public int getDimenId(String name) {
        return identifier(name, DIMEN_CLASS_NAME);
    }

    /**
     * An unknown name throws Resources.NotFoundException.
     */
    public int getDimensionPixelSize(String name) {
        return mResources.getDimensionPixelSize(identifier(name, DIMEN_CLASS_NAME));
    }

    public int getRaw(String name) {
        return identifier(name, RAW_CLASS_NAME);
    }
}
