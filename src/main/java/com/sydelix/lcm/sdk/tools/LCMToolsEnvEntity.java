/*
 * Holds one selectable environment: a display label, an env value, a sandbox value and a mutable
 * checked flag that the list adapter renders.
 */
package com.sydelix.lcm.sdk.tools;

/**
 * One row of the debug tool's environment list.
 */
public class LCMToolsEnvEntity {

    private final String label;
    private final String env;
    private final String sandbox;
    /**
     * The constructor does not set this, so it starts false. It is the only mutable field.
     */
    private boolean checked;

    public LCMToolsEnvEntity(String label, String env, String sandbox) {
        this.label = label;
        this.env = env;
        this.sandbox = sandbox;
    }

    public String getLabel() {
        return label;
    }

    public String getEnv() {
        return env;
    }

    public String getSandbox() {
        return sandbox;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
