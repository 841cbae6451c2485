/*
 * Gson type token for the stored list of string lists, used to decode the uri list.
 */
package com.jalrito.utilscommon.sharedpreferences;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class UriListType extends TypeToken<List<? extends List<? extends String>>> {
    UriListType() {
    }
}
