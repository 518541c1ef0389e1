// Stand-in for the Umeng shake SDK: what to do when the phone is shaken.
package com.umeng.socialize.sensor.strategy;

public interface UMSensorStrategy {
    void shakeComplete();
}
