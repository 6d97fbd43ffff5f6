// Stand-in for the Play Games services client: a handle that the sign-in stand-in hands out.
package com.google.android.gms.common.api;

public class GoogleApiClient {
}
