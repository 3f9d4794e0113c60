/*
 * Failure kinds passed to OnRequestCompleteListener.onError: no network, or failure.
 */
package com.quarador.mobile.loaddata.newloaddata;

public enum ResultType {
    NoNetWorks, Failure
}
