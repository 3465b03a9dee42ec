/*
 * Looks up Android resources by name and type in the context's own package, so callers reach
 * layouts, ids, styles, strings and dimensions without compiled resource constants. One shared
 * instance is kept and replaced whenever getInstance receives a different context. Every lookup
 * goes through Resources.getIdentifier, which returns 0 for an unknown name. The string and layout
 * methods turn that 0 into null, while the int methods pass it on.
 */
package com.sydelix.lcm.permission.utils;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;

public class PermissionResource {

  private static final String TAG = PermissionResource.class.getSimpleName();
  private static final String STRING_CLASS_NAME = "string";
  private static final String LAYOUT_CLASS_NAME = "layout";
  private static final String COLOR_CLASS_NAME = "color";
  private static final String DRAWABLE_CLASS_NAME = "drawable";
  private static final String STYLE_CLASS_NAME = "style";
  private static final String ANIM_CLASS_NAME = "anim";
  private static final String RAW_CLASS_NAME = "raw";
  private static final String ID_CLASS_NAME = "id";
  private static final String XML_CLASS_NAME = "xml";
  private static final String DIMEN_CLASS_NAME = "dimen";
  private static final String ARRAY_CLASS_NAME = "array";

  private Context mContext;
  private Resources mResources;
  private LayoutInflater mInflater;
  /**
   * Returned by the int lookups when mResources is null; it equals the 0 that getIdentifier gives
   * for a missing name, so callers see both cases the same way.
   */
  private int ErrorCode = 0;

  private static PermissionResource mInstance = null;

  private PermissionResource(Context context) {
    mContext = context;
    mResources = mContext.getResources();
    mInflater = LayoutInflater.from(mContext);
  }

  /**
   * A lazy singleton. The instance is rebuilt whenever a different context is given, so the
   * latest context's resources, inflater and theme are used.
   */
  public static PermissionResource getInstance(Context context) {
    // Contexts are compared by reference, so any distinct Context object, even one for the same
    // activity, causes a rebuild.
    if (mInstance == null || mInstance.mContext != context) {
      mInstance = new PermissionResource(context);
    }
    return mInstance;
  }

  public String getString(String strname) {
    if (mResources != null) {
      // Searches under the context's package name, where resources from merged library modules
      // also appear.
      int id = mResources.getIdentifier(strname, STRING_CLASS_NAME,
          mContext.getPackageName());
      if (id == 0) {
        return null;
      } else {
        return mResources.getString(id);
      }
    }
    return null;
  }

  public String getString(String strname, Object... formatArgs) {

    if (mResources != null) {
      int id = mResources.getIdentifier(strname, STRING_CLASS_NAME,
          mContext.getPackageName());
      if (id == 0) {
        return null;
      } else {
        // formatArgs are substituted into the resource string as with String.format.
        return mResources.getString(id, formatArgs);
      }
    }

    return null;
  }

  public View getLayoutForView(String layoutname) {
    View vw = null;
    if (mResources != null) {
      int id = mResources.getIdentifier(layoutname, LAYOUT_CLASS_NAME,
          mContext.getPackageName());
      if (mInflater != null && id != 0) {
        // Inflated without a parent, so the root's layout attributes produce no layout params;
        // callers size the view themselves.
        vw = mInflater.inflate(id, null);
      }
    }
    return vw;
  }

  public int getId(String idname) {
    if (mResources != null) {
      return mResources.getIdentifier(idname, ID_CLASS_NAME,
          mContext.getPackageName());
    }
    return ErrorCode;
  }

  public int getStyle(String stylename) {
    if (mResources != null) {
      return mResources.getIdentifier(stylename, STYLE_CLASS_NAME,
          mContext.getPackageName());
    }
    return ErrorCode;
  }



  public int getDimenId(String dimenName) {
    if (mResources != null) {
      return mResources.getIdentifier(dimenName, DIMEN_CLASS_NAME,
          mContext.getPackageName());
    }
    return ErrorCode;
  }

  public int getDimensionPixelSize(String dimenName) {
    if (mResources != null) {
      int dimenId = getDimenId(dimenName);
      // An unknown name gives id 0, and Resources.getDimensionPixelSize(0) throws
      // Resources.NotFoundException instead of returning ErrorCode.
      return mResources.getDimensionPixelSize(dimenId);
    }
    return ErrorCode;
  }
}
