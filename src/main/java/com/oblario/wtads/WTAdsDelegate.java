/*
 * Callbacks that the ad client sends the app for readiness and for pause and resume.
 */
package com.oblario.wtads;

public interface WTAdsDelegate
{
    void wtadsReady();
    void appShouldPause();
    void appShouldResume();
}
