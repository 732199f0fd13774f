// Stand-in for Google Play services Tasks (com.google.android.gms.tasks): a failed task's result was asked for.
package com.google.android.gms.tasks;

public class RuntimeExecutionException extends RuntimeException {
    public RuntimeExecutionException(Throwable cause) {
        super(cause);
    }
}
