/*
 * Defines a permission-explanation dialog whose subclasses supply a title, a message and two
 * button texts through getter and setter pairs, and report Ok or Cancel presses to the one
 * listener kept here. Setters return the dialog typed as the caller needs so calls can be chained.
 * recreate builds an equivalent dialog bound to another activity.
 */
package com.sydelix.lcm.permission.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public abstract class LCMPermissionInstructionDialog extends AlertDialog {

  /**
   * Subclasses read this when a button is pressed; it may stay null.
   */
  protected OnItemClickListener mOnItemClickListener;

  public LCMPermissionInstructionDialog(Context context) {
    super(context);
  }

  public LCMPermissionInstructionDialog(Context context, int themeResId) {
    super(context, themeResId);
  }

  /**
   * The cast is unchecked: T is inferred at the call site, so assigning the result to a subclass
   * the object is not fails there with a ClassCastException.
   */
  public <T extends LCMPermissionInstructionDialog> T setOnItemClickListener(OnItemClickListener onItemClickListener) {
    mOnItemClickListener = onItemClickListener;
    return (T) this;
  }

  public abstract CharSequence getPermissionInstruction(String permission);

  public abstract CharSequence getTitleText();

  public abstract <T extends LCMPermissionInstructionDialog> T setTitleText(CharSequence title);

  public abstract CharSequence getContentText();

  public abstract <T extends LCMPermissionInstructionDialog> T setContentText(CharSequence message);

  public abstract CharSequence getCancelButtonText();

  public abstract <T extends LCMPermissionInstructionDialog> T setCancelButtonText(CharSequence btnText);

  public abstract CharSequence getOkButtonText();

  public abstract <T extends LCMPermissionInstructionDialog> T setOkButtonText(CharSequence btnText);

  public abstract <T extends LCMPermissionInstructionDialog> T recreate(Activity activity);

  public interface OnItemClickListener {

    public void onOkClicked(DialogInterface popdlg);

    public void onCancelClicked(DialogInterface popdlg);
  }
}
