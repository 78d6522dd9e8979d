// Stand-in for the JieLi RCSP SDK (a device, not served): the outcome of an action.
package com.jieli.bluetooth.interfaces;

import com.jieli.bluetooth.bean.base.BaseError;

public interface IActionCallback<T> {
    void onSuccess(T result);

    void onError(BaseError error);
}
