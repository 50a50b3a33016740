// Stand-in for the licence library's application error codes (its ApplicationErrorCode, here under
// the name the app uses). Only the type is needed: the stand-in checker never reports an error.
package com.android.vending.licensing;

public enum m {
    NOT_MARKET_MANAGED
}
