/*
 * Fetches a binding QR code from the server, shows it with its detail text, and lets the user save
 * it as a JPEG that is then announced to the gallery. onCreate binds the views first, then
 * initData posts an empty JSON body, and the success callback loads the image URL into the QR
 * ImageView and fills in the detail text. Tapping the save label asks for external-storage write
 * permission through PermissionUtils. Only when no permission is refused does saveQRCode render
 * the ImageView to a bitmap and write it to disk. Permission results reach PermissionUtils only
 * through the onRequestPermissionsResult override, so the save path depends on it.
 */
package com.sydelix.lcm.store.dena.auth.settings.wechat;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtarel.permission.PermissionUtils;
import com.sydelix.lcm.base.store.utils.AuthApi;
import com.sydelix.lcm.base.utils.HttpHelper;
import com.sydelix.lcm.base.utils.LCMFileUtils;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.LCMResource;
import com.sydelix.lcm.http.callback.JsonCallBack;
import com.sydelix.lcm.http.exception.HttpError;
import com.sydelix.lcm.http.session.Session;
import com.sydelix.lcm.imageloader.ImageLoader;
import com.sydelix.lcm.imageloader.LCMRequest;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public class BindWXActivity extends Activity{

    private static final String TAG = "BindWXActivity";
    
    private ImageView mBackIv;
    private ImageView mQrCodeIv;
    private TextView mSaveQRCodeTv;
    private TextView mQrDetail;

    /**
     * Filled from the server response; optString yields an empty string when the key is absent, so
     * these are empty rather than null after a response.
     */
    private String qrCodeUrl;
    private String qrCodeDetail;
    
    private String apiUrl;
    
    /**
     * Resolves layouts, ids and strings by name at runtime and hides the generated R class inside
     * this activity.
     */
    private LCMResource R;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be assigned before setContentView and initView, since every layout and id lookup
        // below goes through it.
        R = LCMResource.getInstance(this);
        setContentView(R.getLayoutForId("dena_store_cn_setting_bind_wx_activity"));
        // initView runs before initData so the views exist when the response callback writes into
        // them.
        initView();
        initData();
    }

    private void initData() {
        apiUrl = AuthApi.getBindWechatResultApi();
        JSONObject params = new JSONObject();
        HttpHelper.obtain().post(apiUrl, params, new JsonCallBack() {
            @Override
            public void onSuccess(JSONObject msg) {
                LCMLog.d(TAG, "msg: " + msg.toString());
                
                BindWXActivity.this.qrCodeUrl = msg.optString("qrCodeUrl");
                BindWXActivity.this.qrCodeDetail = msg.optString("qrCodeDetail");
                
                LCMLog.d(TAG, "qrCodeUrl: " + qrCodeUrl + " *** qrCodeDetail: " + qrCodeDetail);
                // With no URL in the response the QR view stays empty, and a later save attempt
                // hits the null-drawable branch in saveQRCode.
                if (!TextUtils.isEmpty(qrCodeUrl)) {
                    // The image request carries the store access token taken from the session
                    // along with the URL.
                    LCMRequest request = new LCMRequest(qrCodeUrl, Session.getInstance().getStoreAccessToken());
                    ImageLoader.getInstance(BindWXActivity.this).displayImage(request, mQrCodeIv);
                }
                if (!TextUtils.isEmpty(qrCodeDetail)) {
                    mQrDetail.setText(qrCodeDetail);
                }
            }

            @Override
            public void onFailure(HttpError error) {
                // A failure is only logged; the screen keeps an empty QR view and no message is
                // shown to the user.
                LCMLog.d(TAG, "msg: " + error.toString());
            }
        });
    }

    private void initView() {
        mBackIv = (ImageView) findViewById(R.getId("id_settings_bind_email_back_iv"));
        mBackIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BindWXActivity.this.finish();
            }
        });
        
        TextView statusTv = (TextView) findViewById(R.getId("id_bind_weixin_status_msg"));
        
        mQrCodeIv = (ImageView) findViewById(R.getId("id_bind_weixin_qrcode"));
        mSaveQRCodeTv = (TextView) findViewById(R.getId("id_bind_weixin_save_qrcode"));
        mQrDetail = (TextView) findViewById(R.getId("id_bind_weixin_qrdetail"));
        TextView mQrName = (TextView) findViewById(R.getId("id_bind_weixin_qrname"));
        
        mSaveQRCodeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                PermissionUtils.registerPermissions(BindWXActivity.this, permissions, false, new PermissionUtils.OnRegisterPermissionListener(){

                    @Override
                    public void onRegisterPermissionsComplete(String... notAuthorizedPermissions) {
                        // A null or empty list means every requested permission was granted; if
                        // any is refused nothing happens and the user sees no feedback.
                        if (notAuthorizedPermissions == null || notAuthorizedPermissions.length == 0) {
                            // 授权成功
                            saveQRCode();
                        }
                    }                    
                });                                
            }
        });
    }

    /**
     * Draws the view at its current laid-out size, so the result matches what is on screen
     * including scaling and background; createBitmap rejects a zero width or height.
     */
    private Bitmap getViewBitmap(View v) {
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(),
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        v.draw(canvas);
        return bitmap;
    }

    private void saveQRCode() {
        LCMLog.i(TAG, "save image");

        // The name uses whole minutes since the epoch: 1,700,000,000,000 ms / 60,000 = 28,333,333,
        // giving DeNA_QR_28333333.jpg, so two saves within the same minute write to the same file.
        String fileName = "DeNA_QR_" + (int)(System.currentTimeMillis() / (1000 * 60)) + ".jpg";
        if (mQrCodeIv.getDrawable() == null) {
            // 防止bitmap=null引起crash
            LCMLog.e(TAG, "save image failed, bitmap is null");
            Toast.makeText(getApplicationContext(),
                    R.getString("settings_bind_weixin_dena_save_failed"),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // Captures the view's rendering rather than the drawable itself.
        Bitmap bitmap = getViewBitmap(mQrCodeIv);

        String path = LCMFileUtils.getQRCodeSavePath(this);
        File dirs = new File(path);
        File file = null;
        // If the directory cannot be created, opening the FileOutputStream throws and the catch
        // below reports the failure.
        if(!dirs.exists())
            dirs.mkdirs();
        file = new File(dirs, fileName);

        try {
            BufferedOutputStream bos = new BufferedOutputStream(
                    new FileOutputStream(file));
            // The inner finally closes the stream even when compress or flush throws, and the
            // exception still reaches the outer catch.
            try {
                // JPEG at quality 100, the highest the format allows.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                bos.flush();
            } finally {
                bos.close();
            }

            Toast.makeText(
                    getApplicationContext(),
                    String.format(
                            R.getString("settings_bind_weixin_dena_save_to"),
                            file.getAbsolutePath()), Toast.LENGTH_SHORT).show();

            // rescan gallery
            LCMFileUtils.notifySyncGallery(getApplicationContext(),
                    file.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();

            LCMLog.e(TAG, "save image failed! " + e.getMessage());
            Toast.makeText(getApplicationContext(),
                    R.getString("settings_bind_weixin_dena_save_failed"),
                    Toast.LENGTH_SHORT).show();
        }

    }
    
    /**
     * 权限授权结果回调
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, String permissions[], int[] grantResults) {
        // Only PermissionUtils' default request code is forwarded, which is what ends up calling
        // onRegisterPermissionsComplete in initView.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LCMLog.d("onRequestPermissionsResult requestCode: " + requestCode);
        if(requestCode == PermissionUtils.DEFAULT_REQUEST_CODE){
	        PermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    
    @Override
    public void onBackPressed() {
        // Hands result code -9 to the starting activity; any other way of closing this screen
        // leaves the default result.
        setResult(-9);
        finish();
    }
}
