/*
 * Drives the agreement-consent row of the login picker. It shows the supplied layout, wires a
 * tappable checkbox whose state callers read through agreementsChecked, and turns two slices of
 * the row's label into clickable links. canShow is the static gate callers check before
 * constructing it: it needs the "cn" region plus either a pre-agreement URL or an available
 * agreement interface from MenuBarController. Each link opens its content through that interface
 * when one is registered, and otherwise through a MenuBarAgreementDialog loaded with a URL built
 * from the pre-agreement URL.
 */
package com.sydelix.lcm.store.dena.auth.login;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtarel.BaseApplication;
import com.sydelix.lcm.base.utils.IntentUtils;
import com.sydelix.lcm.base.utils.LCMAppInfoUtils;
import com.sydelix.lcm.base.utils.LCMResource;
import com.sydelix.lcm.store.dena.menubar.MenuBarController;
import com.sydelix.lcm.store.dena.menubar.ui.MenuBarAgreementDialog;

public class AgreementController {
	private static final String SP_LOGIN_CHECK_AGREEMENTS_FILE = "LCM_LOGIN_CHECK_AGREEMENTS_PREFS";
	private static final String SP_AGREEMENTS_CHECKED = "AGREEMENTS_CHECKED";

    private final Context mContext;
	private final LCMResource mRes;
	private ImageView mCheckbox;
	private View mCheckboxLayout;
	private boolean mChecked;

	private LinearLayout agreementView;

	/**
	 * Makes the layout visible and binds its children immediately, so the layout must already
	 * contain the checkbox, checkbox layout and text ids looked up in setView. The checkbox starts
	 * unchecked.
	 */
	public AgreementController(Context context, LinearLayout layout) {
        agreementView = layout;
        mContext = context;
        mRes = LCMResource.getInstance(context);
        layout.setVisibility(View.VISIBLE);
		setView();
	}

    /**
     * && binds tighter than ||, so the result is true only in region "cn" and only when the
     * pre-agreement URL is non-empty or the agreement interface exists and reports
     * agreementAvailable().
     */
    public static boolean canShow(Context context) {
		if ("cn".equals(LCMAppInfoUtils.getRegion(context)) && (!TextUtils.isEmpty(BaseApplication.getPreAgreementUrl())
                || MenuBarController.getAgreementInterface() != null && MenuBarController.getAgreementInterface().agreementAvailable())) {
            return true;
        }
		return false;
	}

    /**
     * Flips mChecked and redraws the checkbox. The layout is made unclickable while this runs and
     * clickable again afterwards.
     */
    private void setAgreementsConfirmed(final Context context) {
        mCheckboxLayout.setClickable(false);
        mChecked = !mChecked;
        setAgreementsChecked();
        mCheckboxLayout.setClickable(true);
    }

    public boolean agreementsChecked() {
        return mChecked;
    }

	/**
	 * Swaps the checkbox image to match mChecked, and does nothing if the checkbox view was not
	 * found.
	 */
	private void setAgreementsChecked() {

        if (mCheckbox != null) {
            mCheckbox.setImageResource(mRes.getDrawableForId(mChecked? "dena_store_login_confirm_checkbox_checked" : "dena_store_login_confirm_checkbox_unchecked"));
	    }

    }

	private void setView() {
		mCheckboxLayout = agreementView.findViewById(mRes.getId("confirm_agreements_checkbox_layout"));
        mCheckbox = (ImageView)agreementView.findViewById(mRes.getId("confirm_agreements_checkbox"));
		mChecked = false;
		setAgreementsChecked();
		mCheckboxLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                if (mContext != null) {
                    setAgreementsConfirmed(mContext);
                }
			}
		});

		TextView confirmText = (TextView)agreementView.findViewById(mRes.getId("confirm_agreements_text"));
		String label = confirmText.getText().toString();
		SpannableStringBuilder style = new SpannableStringBuilder(label);
		style.clearSpans();

        String url1 = IntentUtils.concatUrl(BaseApplication.getPreAgreementUrl(), "showAGRT=1");
        String action1 = "com.obtarel.lcm.privacy_agreement";
        AgreementUrlSpan privacy_agreement_clickable = new AgreementUrlSpan(mContext, url1, action1);
        // Link placement depends on the label's spaces. The first link runs from the first space
        // up to, but not including, the second. The second link runs from the third space to the
        // end. For "A B C D" that gives [1,3) = " B" and [5,7) = " D", so the label must hold at
        // least three spaces.
        int yin1_begin = label.indexOf(" ");
        int yin1_end = label.indexOf(" ", yin1_begin + 1);
        style.setSpan(privacy_agreement_clickable, yin1_begin, yin1_end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        String url2 = IntentUtils.concatUrl(BaseApplication.getPreAgreementUrl(), "showAGRT=2");
        String action2 = "com.obtarel.lcm.user_agreement";
        AgreementUrlSpan user_agreement_clickable = new AgreementUrlSpan(mContext, url2, action2);
        int yin2_begin = label.indexOf(" ", yin1_end + 1);
        int yin2_end = label.length();
        style.setSpan(user_agreement_clickable, yin2_begin, yin2_end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        confirmText.setText(style);
        // Without LinkMovementMethod the spans would draw but never receive clicks. The
        // transparent highlight stops a colored box from flashing on tap.
        confirmText.setMovementMethod(LinkMovementMethod.getInstance());
        confirmText.setHighlightColor(Color.TRANSPARENT);
	}

	/**
	 * A URLSpan whose click is routed by its action string instead of opening the URL directly.
	 * The URL is used only by the dialog fallback.
	 */
	private static class AgreementUrlSpan extends URLSpan {
        private final Context mContext;
        private final String mAction;

        public AgreementUrlSpan(Context context, String url, String action) {
            super(url);
            mContext = context;
            mAction = action;
        }

		@Override
		public void updateDrawState(TextPaint ds) {
			// Uses a fixed link color with no underline in place of the default link styling.
			ds.setColor(Color.parseColor("#34C0BF"));
			ds.setUnderlineText(false);
		}

        @Override
        public void onClick(View widget) {
            // Any open agreement dialog is closed before the new content opens.
            MenuBarAgreementDialog.close();
            if (MenuBarController.getAgreementInterface() != null) {
                // If an interface is registered but unavailable, the click does nothing, and the
                // URL fallback is not used either.
                if (!MenuBarController.getAgreementInterface().agreementAvailable()) {
                    return;
                }

                if ("com.obtarel.lcm.privacy_agreement".equals(mAction)) {
                    MenuBarController.getAgreementInterface().showPrivacyAgreement(mContext);
                } else if ("com.obtarel.lcm.user_agreement".equals(mAction)) {
                    MenuBarController.getAgreementInterface().showUserAgreement(mContext);
                }
            } else {
                // With no interface, the URL given to the constructor, carrying showAGRT=1 or
                // showAGRT=2, is shown in a dialog.
                MenuBarAgreementDialog dialog = MenuBarAgreementDialog.newInstance(mContext, getURL());
                dialog.show();
            }
        }
    }
}
