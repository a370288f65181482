// Stand-in of the IronSource SDK, which is not served: an ad service with no ad network behind it.
package com.ironsource.mediationsdk.adunit.adapter.utility;

/** Describes a served ad: its ad unit and the network that filled it. */
public class AdInfo {

    private final String adUnit;
    private final String adNetwork;

    public AdInfo(String adUnit, String adNetwork) {
        this.adUnit = adUnit;
        this.adNetwork = adNetwork;
    }

    public String getAdUnit() {
        return adUnit;
    }

    public String getAdNetwork() {
        return adNetwork;
    }

    @Override
    public String toString() {
        return "adUnit:" + adUnit + ", adNetwork:" + adNetwork;
    }
}
