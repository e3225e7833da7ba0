/*
 * Maps ApiResponse.Status ordinals to switch case numbers for the splash flow. SUCCESS becomes
 * case 1, INVALID_SESSION_TOKEN becomes case 2, and every other status stays 0 and takes the
 * default branch.
 */
package com.galnodor.ui.splash;

import com.galnodor.core.network.ApiResponse;

import kotlin.Metadata;

// Ordinal table for switches over the response status.
@Metadata(
   bv = {1, 0, 3},
   d1 = {},
   d2 = {},
   k = 3,
   mv = {1, 1, 15}
)
public final class SplashResponseSwitchMap {
    public static final int[] $SwitchMap$com$galnodor$core$network$ApiResponse$Status = new int[ApiResponse.Status.values().length];

    static {
        $SwitchMap$com$galnodor$core$network$ApiResponse$Status[ApiResponse.Status.SUCCESS.ordinal()] = 1;
        $SwitchMap$com$galnodor$core$network$ApiResponse$Status[ApiResponse.Status.INVALID_SESSION_TOKEN.ordinal()] = 2;
    }
}
