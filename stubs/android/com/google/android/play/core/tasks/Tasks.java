// Stand-in for Play Core's Tasks: builds finished Tasks for the other stand-ins.
package com.google.android.play.core.tasks;

public final class Tasks {

    private Tasks() {
    }

    public static <ResultT> Task<ResultT> forResult(ResultT result) {
        return new Task<>(result, null);
    }
}
