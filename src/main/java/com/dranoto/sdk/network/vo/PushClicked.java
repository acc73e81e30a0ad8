/*
 * Request that carries one int id marked @Param and has no token check. It is the only request
 * class here not declared final.
 */
package com.dranoto.sdk.network.vo;

import com.dranoto.sdk.network.PSRequest;
import com.dranoto.sdk.network.annotations.Param;

public class PushClicked extends PSRequest<PushClicked> {
    @Param
    private int id;

    public PushClicked(int id) {
        this.id = id;
    }

    @Override
    protected String getPath() {
        return PUSH_CLICKED;
    }
}
