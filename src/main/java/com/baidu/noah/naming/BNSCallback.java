/*
 * Callback contract that receives a list of instances and returns an int result.
 */
package com.baidu.noah.naming;

import java.util.List;

public interface BNSCallback {
    int callback(List<BNSInstance> instanceList);
}
