// Stand-in for Play services' api.CommonStatusCodes: the status codes the app compares against.
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    public static final int SUCCESS = 0;

    protected CommonStatusCodes() {
    }
}
