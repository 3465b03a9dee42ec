package com.sydelix.lcm.application;

import android.app.Application;

/**
 * Root of the app's Application classes; subclasses reach the Application through
 * getApplication().
 */
public class DeNAApplication extends Application {

    public Application getApplication() {
        return this;
    }
}
