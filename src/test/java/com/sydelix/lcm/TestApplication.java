package com.sydelix.lcm;

// the app's Application until the manifest names SDKApplication
public class TestApplication extends com.obtarel.BaseApplication {}
