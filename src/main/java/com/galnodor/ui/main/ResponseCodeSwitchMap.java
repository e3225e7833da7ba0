/*
 * Builds three lookup tables indexed by ApiResponse.Status ordinal, which turn a status into a
 * case number for switch statements. An entry left at 0 means no listed case. The first two tables
 * mark only SUCCESS as case 1, and the third marks only INVALID_SESSION_TOKEN as case 1. Each
 * table is sized from values().length, so every constant's ordinal is a valid index.
 */
package com.galnodor.ui.main;

import com.galnodor.core.network.ApiResponse;

import kotlin.Metadata;

// Ordinal tables for switches over the response status.
@Metadata(
   bv = {1, 0, 3},
   d1 = {},
   d2 = {},
   k = 3,
   mv = {1, 1, 15}
)
public final class ResponseCodeSwitchMap {
    public static final int[] $SwitchMap$com$galnodor$core$network$ApiResponse$Status = new int[ApiResponse.Status.values().length];
    // These two arrays are created in the static block below, so both exist before any switch
    // reads them.
    public static final int[] $SwitchMap$com$galnodor$core$network$ApiResponse$Status$;
    public static final int[] $SwitchMap$com$galnodor$core$network$ApiResponse$Status$$;

    static {
        ApiResponse.Status success = ApiResponse.Status.SUCCESS;
        $SwitchMap$com$galnodor$core$network$ApiResponse$Status[success.ordinal()] = 1;
        $SwitchMap$com$galnodor$core$network$ApiResponse$Status$ = new int[ApiResponse.Status.values().length];
        $SwitchMap$com$galnodor$core$network$ApiResponse$Status$[success.ordinal()] = 1;
        $SwitchMap$com$galnodor$core$network$ApiResponse$Status$$ = new int[ApiResponse.Status.values().length];
        $SwitchMap$com$galnodor$core$network$ApiResponse$Status$$[ApiResponse.Status.INVALID_SESSION_TOKEN.ordinal()] = 1;
    }
}
