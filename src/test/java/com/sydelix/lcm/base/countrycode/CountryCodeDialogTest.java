/*
 * Drives the region dialog on the test activity against the server. choose shows it, keeps
 * clicking the chooser button until the list dialog appears, then clicks a row. One test sets a
 * login id, confirms, and expects the dialog to close, the region code to be saved in preferences
 * and a new dialog to show it. The other clears the login id, confirms, and expects a toast while
 * the dialog stays open and the saved code is unchanged. setUp fetches the resource and preference
 * helpers per test from the activity the base class provides.
 */
package com.sydelix.lcm.base.countrycode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obtarel.BaseApplication;
import com.sydelix.lcm.base.utils.DenaBaseSpUtil;
import com.sydelix.lcm.base.utils.LCMResource;
import com.sydelix.lcm.sdk.LoginTestCase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The region dialog as AccountActivity shows it: lists {@code <sdkBase>/rest/area/list}, uploads the
 * choice to /rest/area/record and saves it.
 */
@RunWith(RobolectricTestRunner.class)
public class CountryCodeDialogTest extends LoginTestCase {

    private LCMResource res;
    private DenaBaseSpUtil sp;

    @Before
    public void setUp() {
        res = LCMResource.getInstance(activity);
        sp = DenaBaseSpUtil.getInstanse(activity);
    }

    /**
     * Looks a view up by its resource name through LCMResource and reads it as a TextView.
     */
    private TextView text(CountryCodeDialog dialog, String id) {
        return (TextView) dialog.findViewById(res.getId(id));
    }

    /** Shows the dialog, opens the chooser once the list has come, and picks the entry. */
    private CountryCodeDialog choose(int position) {
        CountryCodeDialog dialog = new CountryCodeDialog(activity);
        dialog.show();
        // The click is retried on every pass of the wait, so it lands once the list has arrived;
        // the loop ends the moment the latest dialog is the chooser.
        idleUntil(() -> {
            dialog.findViewById(res.getId("id_dena_store_dialog_country_chose")).performClick();
            return ShadowDialog.getLatestDialog() instanceof ChoseCountryCodeDialog;
        });
        ChoseCountryCodeDialog chooser = (ChoseCountryCodeDialog) ShadowDialog.getLatestDialog();
        ListView list = (ListView) chooser.findViewById(res.getId("dena_store_country_code_list"));
        // performItemClick needs a row view, built here straight from the adapter; position serves
        // as both the position and the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Picking a row must close the chooser at once, with no idling in between.
        assertFalse(chooser.isShowing());
        return dialog;
    }

    @Test
    public void choiceIsUploadedAndSaved() {
        // A login id is set here, while the other test clears it, and that difference is all that
        // separates saving from failing.
        BaseApplication.setLid("lid-100");
        CountryCodeDialog dialog = choose(1);
        // Row 1 of the server's list is expected to be Hong Kong, shown by its local and its
        // English name.
        assertEquals("香港", text(dialog, "id_dena_store_country_name_local").getText().toString());
        assertEquals("Hong Kong", text(dialog, "id_dena_store_country_name_english").getText().toString());

        dialog.findViewById(res.getId("id_dena_store_dialog_country_done")).performClick();
        // The dialog closing marks the end of the upload; only then is the saved code read.
        idleUntil(() -> !dialog.isShowing());
        assertEquals("HK", sp.getCommonString("CurrentCountryCode"));

        // shown again: the saved region, and a way back
        CountryCodeDialog again = new CountryCodeDialog(activity);
        // No show() and no idling: the saved region must already be filled in when the dialog is
        // built.
        assertEquals("香港", text(again, "id_dena_store_country_name_local").getText().toString());
        assertEquals(View.VISIBLE, again.findViewById(res.getId("dena_base_country_code_back")).getVisibility());
    }

    @Test
    public void uploadBeforeLoginFailsAndSavesNothing() {
        BaseApplication.setLid(null);
        // The code saved before the attempt, whatever earlier tests left, so the check is that it
        // did not change rather than that it is empty.
        String saved = sp.getCommonString("CurrentCountryCode");
        CountryCodeDialog dialog = choose(0);

        dialog.findViewById(res.getId("id_dena_store_dialog_country_done")).performClick();
        // Waits for the toast with exactly this text before checking that nothing changed.
        idleUntil(() -> "地区提交失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isShowing());
        assertEquals(saved, sp.getCommonString("CurrentCountryCode"));
    }
}
