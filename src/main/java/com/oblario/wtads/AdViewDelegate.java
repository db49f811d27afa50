/*
 * Callback interface through which an AdView reports the stages of its ad life cycle: request
 * start, success, failure or unavailability, display, expansion, collapse, hiding, and an external
 * browser showing or closing; each method receives the calling AdView.
 */
package com.oblario.wtads;

public interface AdViewDelegate
{

    public void adDidDisplay(AdView adViewCaller);

    public void adWillDisplay(AdView adViewCaller);

    public void adRequestWillBegin(AdView adViewCaller);

    public void adWillCollapse(AdView adViewCaller);

    public void adDidCollapse(AdView adViewCaller);

    public void adWillExpand(AdView adViewCaller);

    public void adDidExpand(AdView adViewCaller);

    public void adRequestDidSucceed(AdView adViewCaller);

    public void adWillHide(AdView adViewCaller);

    public void adDidHide(AdView adViewCaller);

    /**
     * The only callback that also carries a Throwable describing the failure.
     */
    public void adRequestDidFail(AdView adViewCaller, Throwable throwable);

    public void browserWillDisplay(AdView adViewCaller);

    public void browserDidHide(AdView adViewCaller);

    public void adNotAvailable(AdView adViewCaller);
}
