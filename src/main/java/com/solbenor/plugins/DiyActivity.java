/*
 * Shows the agreement from LCMUnityProxy as soon as the activity is created. When the agreement is
 * checked, it starts GameActivity with an extra and finishes itself. On error it shows a dialog
 * that cannot be cancelled, and its only button finishes the activity and ends the process.
 */
package com.solbenor.plugins;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.sydelix.lcm.sdk.unity.LCMUnityProxy;
import com.solbenor.plugins.ui.GameActivity;

public class DiyActivity extends Activity
{
	private Activity activity;
	private String unityTag = "Unity";
	
	void showNetworkErrorDialog(){
		new AlertDialog.Builder(activity)
		.setTitle("提示")
		.setMessage("网络连接失败，请检查网络")
		.setCancelable(false)
		.setPositiveButton("确定",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which){
				activity.finish();
				System.exit(0);
			}
		})
		.create()
		.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Assigned before anything else because the anonymous handlers and the dialog use this
		// field rather than this.
		activity = this;
		
		super.onCreate(savedInstanceState);

		Runnable run = new Runnable() {
			@Override
			public void run() {
				LCMUnityProxy.ShowAgreement(activity, new LCMUnityProxy.IShowAgreementHandler(){
					@Override
					public void onChecked() {
						Intent intent = new Intent();
						intent.putExtra("DiyActivityName", "123");
						
						intent.setClass(activity, GameActivity.class);
						activity.startActivity(intent);
						activity.finish();
					}
					@Override
					public void onError() {
						showNetworkErrorDialog();
					}
				});
			}
		};
		run.run();
	}
}
